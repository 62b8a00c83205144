package com.tormeria.mercury.server.utils;

import com.tormeria.mercury.server.vo.MailVo;

import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;

public class MailUtils {


    /**
     * Sends synchronously through the given sender; any failure is thrown to the caller, not
     * caught here.
     */
    public static void sendMail(MailVo mailVo, JavaMailSender mailSender) {
        SimpleMailMessage mimeMessage = new SimpleMailMessage();
        mimeMessage.setFrom(mailVo.getFromAccount());
        mimeMessage.setTo(mailVo.getToAccount());
        mimeMessage.setSubject(mailVo.getSubject());
        mimeMessage.setText(mailVo.getContent());
        mailSender.send(mimeMessage);
    }
}
