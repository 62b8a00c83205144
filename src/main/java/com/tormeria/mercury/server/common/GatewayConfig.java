/*
 * Sets up the Redis access and rate limiting used by the gateway routes. It provides a Redis
 * template that writes plain strings, a key resolver that gives each client IP its own bucket, and
 * a RedisRateLimiter that reads its rate and burst from two Redis keys on every check. The limiter
 * needs both keys to already hold integer strings, so whatever fills them must run before traffic
 * arrives.
 */
package com.tormeria.mercury.server.common;

import com.tormeria.mercury.server.utils.IpUtils;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cloud.gateway.filter.ratelimit.KeyResolver;
import org.springframework.cloud.gateway.filter.ratelimit.RedisRateLimiter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.ReactiveRedisTemplate;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.validation.Validator;

import reactor.core.publisher.Mono;

/**
 * 网关限流与redis配置, 每条路由的 RequestRateLimiter 通过SpEL引用这里的bean
 */
@Configuration
public class GatewayConfig {

    /**
     * 令牌桶每秒填充速率, 由 /system/updateRateLimiterInfo 从 system_param_config 写入redis
     */
    public static final String REPLENISH_RATE_KEY = "rate_limiter_replenish_rate";

    /**
     * 令牌桶容量
     */
    public static final String BURST_CAPACITY_KEY = "rate_limiter_burst_capacity";

    /**
     * 系统参数、登录令牌以纯字符串写入redis
     */
    @Bean
    public RedisTemplate<Object, Object> redisTemplate(RedisConnectionFactory redisConnectionFactory) {
        RedisTemplate<Object, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(redisConnectionFactory);
        // With the string serializer as the default, keys and values are both stored as plain
        // strings, readable by the string templates used elsewhere.
        redisTemplate.setDefaultSerializer(new StringRedisSerializer());
        return redisTemplate;
    }

    /**
     * 按客户端ip限流
     */
    @Bean
    public KeyResolver remoteAddrKeyResolver() {
        // The resolved IP is the bucket key, so each distinct address gets its own token bucket;
        // IpUtils decides which header wins.
        return exchange -> Mono.just(IpUtils.getIpAddress(exchange.getRequest()));
    }

    /**
     * 速率和容量每次从redis读取, 修改配置后调用 /system/updateRateLimiterInfo 即生效
     */
    @Bean
    public RedisRateLimiter userLevelRedisRateLimiter(ReactiveRedisTemplate<String, String> stringReactiveRedisTemplate,
            @Qualifier(RedisRateLimiter.REDIS_SCRIPT_NAME) RedisScript<List<Long>> redisScript, @Qualifier("defaultValidator") Validator validator) {
        return new RedisRateLimiter(stringReactiveRedisTemplate, redisScript, validator) {
            @Override
            public Mono<Response> isAllowed(String routeId, String id) {
                // The keys are fetched in this order, so index 0 is the refill rate and index 1
                // the capacity; a missing key gives null, parseInt throws, and the request's Mono
                // fails.
                return stringReactiveRedisTemplate.opsForValue().multiGet(Arrays.asList(GatewayConfig.REPLENISH_RATE_KEY, GatewayConfig.BURST_CAPACITY_KEY))
                        .flatMap(values -> {
                            // The route's Config is overwritten before delegating, so the parent
                            // limiter uses the values just read and a change in Redis takes effect
                            // on the next request.
                            getConfig().put(routeId, new Config().setReplenishRate(Integer.parseInt(values.get(0)))
                                    .setBurstCapacity(Integer.parseInt(values.get(1))));
                            return super.isAllowed(routeId, id);
                        });
            }
        };
    }
}
