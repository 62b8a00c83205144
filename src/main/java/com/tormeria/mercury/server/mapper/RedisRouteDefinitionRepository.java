/*
 * Keeps gateway route definitions as fastjson strings in one Redis hash keyed by route id, so
 * saving an existing id replaces its definition.
 */
package com.tormeria.mercury.server.mapper;

import com.alibaba.fastjson.JSON;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.cloud.gateway.route.RouteDefinitionRepository;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 网关路由存储: redis hash "gateway:routes", 路由id -> 路由定义json
 */
@Component
public class RedisRouteDefinitionRepository implements RouteDefinitionRepository {

    public static final String GATEWAY_ROUTES = "gateway:routes";

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @Override
    public Flux<RouteDefinition> getRouteDefinitions() {
        // The hash is read when this method is called, not on subscription, and each stored string
        // is parsed back into a RouteDefinition.
        return Flux.fromIterable(stringRedisTemplate.opsForHash().values(GATEWAY_ROUTES))
                .map(json -> JSON.parseObject(json.toString(), RouteDefinition.class));
    }

    @Override
    public Mono<Void> save(Mono<RouteDefinition> route) {
        // The Redis write runs synchronously inside doOnNext, so nothing is stored unless the
        // returned Mono is subscribed.
        return route.doOnNext(definition -> stringRedisTemplate.opsForHash()
                .put(GATEWAY_ROUTES, definition.getId(), JSON.toJSONString(definition))).then();
    }

    @Override
    public Mono<Void> delete(Mono<String> routeId) {
        // Deleting an id that is not in the hash leaves the hash unchanged.
        return routeId.doOnNext(id -> stringRedisTemplate.opsForHash().delete(GATEWAY_ROUTES, id)).then();
    }
}
