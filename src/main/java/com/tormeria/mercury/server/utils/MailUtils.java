/*
 * Copies the sender, recipient, subject and text body from a MailVo into a SimpleMailMessage and
 * hands it to the caller-supplied JavaMailSender.
 */
package com.tormeria.mercury.server.utils;

import com.tormeria.mercury.server.vo.MailVo;

import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;

public class MailUtils {


    public static void sendMail(MailVo mailVo, JavaMailSender mailSender) {
        SimpleMailMessage mailMessage = new SimpleMailMessage();
        mailMessage.setFrom(mailVo.getFromAccount());
        mailMessage.setTo(mailVo.getToAccount());
        mailMessage.setSubject(mailVo.getSubject());
        mailMessage.setText(mailVo.getContent());
        // Delivery failures surface as Spring's unchecked MailException to the caller.
        mailSender.send(mailMessage);
    }
}
