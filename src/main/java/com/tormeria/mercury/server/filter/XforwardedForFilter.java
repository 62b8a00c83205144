/*
 * Gateway global filter that sets the x-forwarded-for request header to the client IP resolved by
 * IpUtils, then passes on a mutated exchange that carries the rebuilt request.
 */
package com.tormeria.mercury.server.filter;

import com.tormeria.mercury.server.utils.IpUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * desc:将客户端真实 ip 写入 x-forwarded-for 请求头
 *
 */
@Component
public class XforwardedForFilter implements GlobalFilter, Ordered {

    private static final Logger log = LoggerFactory.getLogger(XforwardedForFilter.class);

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {

        // get real client ip
        String ip = IpUtils.getIpAddress(exchange.getRequest());
        ServerHttpRequest request = exchange.getRequest().mutate()
                .header("x-forwarded-for", ip)
                .build();
        return chain.filter(exchange.mutate().request(request).build());
    }

    @Override
    public int getOrder() {
        // At order -200 it runs ahead of CountReqTimeFilter (0) and CustomerURIFilter (10101), so
        // both receive the request with the header already set.
        return -200;
    }
}
