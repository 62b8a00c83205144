/*
 * Per-app push settings: the sign code and SMS client code for an appCode.
 */
package com.tormeria.mercury.server.model;

import lombok.Data;

/**
 * 推送配置
 */
@Data
public class PushConfigEntity {
    private Long id;

    private String appCode;

    private String signCode;

    private String smsClientCode;
}
