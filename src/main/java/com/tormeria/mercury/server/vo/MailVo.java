/*
 * Sender, recipient, subject and text of one plain mail.
 */
package com.tormeria.mercury.server.vo;

import lombok.Data;

/**
 * 邮件信息
 */
@Data
public class MailVo {
    private String fromAccount;

    private String toAccount;

    private String subject;

    private String content;
}
