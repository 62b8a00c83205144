package com.tormeria.mercury.server.service;

/**
 * 系统信息参数服务
 */
public interface SystemInfoService {

    /**
     * 修改redis令牌桶配置信息
     */
    void updateRateLimiterInfo();
}
