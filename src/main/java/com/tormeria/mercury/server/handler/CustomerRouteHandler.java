/*
 * Builds Spring Cloud Gateway route definitions from the application entries held in
 * ApplicationInfoMap and writes them through RedisRouteDefinitionRepository. At startup, run calls
 * loadRouteConfig. That method clears the "gateway:routes" Redis key, keeps one entry per app code
 * and saves a route for each. saveRoute and deleteRoute each change a single route. Every write
 * path ends by publishing a RefreshRoutesEvent so the gateway reloads its routes. Spring injects
 * the publisher through setApplicationEventPublisher before run is called, and all three public
 * write methods depend on it.
 */
package com.tormeria.mercury.server.handler;

import com.tormeria.mercury.server.common.ApplicationInfoMap;
import com.tormeria.mercury.server.mapper.RedisRouteDefinitionRepository;
import com.tormeria.mercury.server.model.ApplicationInfoEntity;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.cloud.gateway.event.RefreshRoutesEvent;
import org.springframework.cloud.gateway.filter.FilterDefinition;
import org.springframework.cloud.gateway.handler.predicate.PredicateDefinition;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;

@Service
public class CustomerRouteHandler implements ApplicationEventPublisherAware, CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(CustomerRouteHandler.class);

    @Autowired
    private RedisRouteDefinitionRepository routeDefinitionWriter;
    /**
     * Set by Spring through the Aware callback and null until then, so route methods must not run
     * before the context injects it.
     */
    private ApplicationEventPublisher publisher;
    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    @Autowired
    private ApplicationInfoMap applicationInfoMap;

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.publisher = applicationEventPublisher;
    }

    /**
     * 项目启动时加载新增的路由信息
     */
    @Override
    public void run(String... args) {
        this.loadRouteConfig();
    }

    /**
     * 把数据库的路由信息新增到redis
     */
    public void loadRouteConfig() {
        // Clears the "gateway:routes" key before the saves below, so the reload is not merged with
        // what that key already held.
        redisTemplate.delete(RedisRouteDefinitionRepository.GATEWAY_ROUTES);
        List<ApplicationInfoEntity> applicationInfoEntityList = applicationInfoMap.getList();
        // Removes entries that share an app code: the TreeSet ordered by getAppCode treats equal
        // codes as duplicates and keeps the first one it meets, and the result comes out sorted by
        // code. Example: entries (svcA, x), (svcB, x) and (svcC, y) give two routes, svcA:x and
        // svcC:y.
        applicationInfoEntityList = applicationInfoEntityList.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(ApplicationInfoEntity::getAppCode))), ArrayList::new));
        log.info("网关配置信息：=====>" + applicationInfoEntityList.toString());
        applicationInfoEntityList.forEach(gatewayRoute -> {
            RouteDefinition definition = getRouteDefinition(gatewayRoute);
            // subscribe starts each save without waiting for it to finish.
            routeDefinitionWriter.save(Mono.just(definition)).subscribe();
        });
        //发布事件通知给gateway 更新路由定义
        this.publisher.publishEvent(new RefreshRoutesEvent(this));
    }

    /**
     * 设置路由转发规则
     */
    private RouteDefinition getRouteDefinition(ApplicationInfoEntity gatewayRoute) {
        RouteDefinition definition = new RouteDefinition();
        Map<String, String> predicateParams = new HashMap<>(8);
        PredicateDefinition predicate = new PredicateDefinition();
        FilterDefinition filterDefinition = new FilterDefinition();
        filterDefinition.setName("StripPrefix");
        FilterDefinition rateLimiterFilterDefinition = new FilterDefinition();
        Map<String, String> filterParams = new HashMap<>(8);
        // Every route forwards to the same fixed URI; only the id and the path predicate differ
        // between routes.
        URI uri = UriComponentsBuilder.fromPath("https://api.example/").build().toUri();
        // 定义的路由唯一的id
        definition.setId(gatewayRoute.getApplicationName() + ":" + gatewayRoute.getAppCode());
        predicate.setName("Path");
        // An app code of "pay" matches requests to /pay/ and any deeper path.
        predicateParams.put("pattern", "/"+gatewayRoute.getAppCode() + "/**");
        predicate.setArgs(predicateParams);
        rateLimiterFilterDefinition.setName("RequestRateLimiter");
        // These values are SpEL bean references, so the context must contain beans named
        // remoteAddrKeyResolver and userLevelRedisRateLimiter for the route to resolve.
        filterParams.put("key-resolver", "#{@remoteAddrKeyResolver}");
        filterParams.put("rate-limiter", "#{@userLevelRedisRateLimiter}");
        rateLimiterFilterDefinition.setArgs(filterParams);
        definition.setPredicates(Arrays.asList(predicate));
        // StripPrefix is listed before the rate limiter and has no arguments set.
        definition.setFilters(Arrays.asList(filterDefinition, rateLimiterFilterDefinition));
        definition.setUri(uri);
        return definition;
    }

    /**
     * Saves one route built from the entity without clearing the others, then asks the gateway to
     * reload.
     */
    public void saveRoute(ApplicationInfoEntity applicationInfoEntity) {
        RouteDefinition definition = getRouteDefinition(applicationInfoEntity);
        routeDefinitionWriter.save(Mono.just(definition)).subscribe();
        this.publisher.publishEvent(new RefreshRoutesEvent(this));
    }

    /**
     * routeId must follow the applicationName:appCode form built in getRouteDefinition.
     */
    public void deleteRoute(String routeId) {
        routeDefinitionWriter.delete(Mono.just(routeId)).subscribe();
        this.publisher.publishEvent(new RefreshRoutesEvent(this));
    }
}
