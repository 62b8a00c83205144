/*
 * Gateway global filter that first rejects clients on a Redis-held IP blacklist and then times
 * every other request. The blacklist is read from the string key black_ip_list on each request and
 * split on commas, semicolons or whitespace. A match writes an error body built from
 * IError.REQUEST_BUSINESS and never calls the chain. Otherwise the start time is stored as an
 * exchange attribute and read back after the downstream chain completes, so the log shows the URI,
 * the elapsed milliseconds and the IP.
 */
package com.tormeria.mercury.server.filter;

import com.alibaba.fastjson.JSON;
import com.tormeria.mercury.server.common.IError;
import com.tormeria.mercury.server.model.BaseResponse;
import com.tormeria.mercury.server.utils.IpUtils;

import java.time.Instant;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 请求时长统计过滤器
 * 黑名单 ip 统计
 *
 */
@Component
public class CountReqTimeFilter implements GlobalFilter, Ordered {
    private static final Logger log = LoggerFactory.getLogger(CountReqTimeFilter.class);
    private static final String COUNT_START_TIME = "countStartTime";
    @Autowired
    private RedisTemplate<String, String> strRedisTemplate;

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        String ip = IpUtils.getIpAddress(exchange.getRequest());
        // The list is fetched on every request, so edits to the Redis key take effect on the next
        // request.
        String blackIpList = strRedisTemplate.opsForValue().get("black_ip_list");

        //黑名单拦截
        if (StringUtils.isNotBlank(blackIpList) && Arrays.asList(blackIpList.split("[,;\\s]+")).contains(ip)) {
            log.error("blackIp->{}", ip);
            return exchange.getResponse().writeWith(
                    Flux.just(exchange.getResponse().bufferFactory()
                            .wrap(JSON.toJSONString(BaseResponse.error(IError.REQUEST_BUSINESS)).getBytes())));
        }
        //记录开始时间
        exchange.getAttributes().put(COUNT_START_TIME, Instant.now().toEpochMilli());
        return chain.filter(exchange).then(
                Mono.fromRunnable(() -> {
                    //统计请求时长
                    long startTime = exchange.getAttribute(COUNT_START_TIME);
                    // The start time comes from the attribute set before the chain ran. For
                    // example, a start of 1000 and an end of 1250 log 250ms.
                    long requestTime = Instant.now().toEpochMilli() - startTime;
                    log.info(exchange.getRequest().getURI() + ": " + requestTime + "ms" + ", " + ip);
                })
        );
    }

    @Override
    public int getOrder() {

        // Lower order runs first, so this filter runs after XforwardedForFilter (-200) and before
        // CustomerURIFilter (10101).
        return 0;
    }
}
