/*
 * Maps a push request path to a cloud path and names one body field to add and one to drop.
 */
package com.tormeria.mercury.server.model;

import lombok.Data;

/**
 * 推送地址信息
 */
@Data
public class PushUrlInfoEntity {
    private Long id;

    /**
     * 去掉app code后的请求路径
     */
    private String requestUrl;

    private String cloudUrl;

    private String addParam;

    private String delParam;
}
