/*
 * Resolves a client's IP from proxy headers and falls back to the connection's address.
 */
package com.tormeria.mercury.server.utils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * ip工具类
 */
public class IpUtils {

    /**
     * The order matters: x-forwarded-for wins when both headers are set.
     */
    private static final String[] IP_HEADERS = {"x-forwarded-for", "X-Real-IP"};

    /**
     * 获取客户端真实ip: 先取代理请求头中的第一个ip, 没有时取连接的远程地址
     */
    public static String getIpAddress(ServerHttpRequest request) {
        for (String header : IP_HEADERS) {
            String ip = request.getHeaders().getFirst(header);
            // A value of unknown, in any letter case, is skipped as if the header were absent.
            if (StringUtils.isNotBlank(ip) && !"unknown".equalsIgnoreCase(ip)) {
                return ip.split(",")[0].trim();
            }
        }
        return request.getRemoteAddress().getAddress().getHostAddress();
    }
}
