/*
 * One key-value row of system_param_config, such as a rate limiter setting.
 */
package com.tormeria.mercury.server.model;

import lombok.Data;

/**
 * 系统配置
 */
@Data
public class SystemParamConfigEntity {
    private Long id;

    private String paramKey;

    private String paramValue;
}
