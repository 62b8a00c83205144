/*
 * WebFilter guarding the internal console API. Paths under /mercury/api/, except the login and
 * LRU-cache endpoints, must carry token and id headers, and the token must equal the value Redis
 * stores under that id. Missing headers, a missing or blank stored token, or a mismatch write a
 * NO_LOGIN error body and stop the chain; all other requests pass through. As a WebFilter it runs
 * before the gateway's global filters are invoked.
 */
package com.tormeria.mercury.server.filter;

import com.alibaba.fastjson.JSON;
import com.tormeria.mercury.server.common.IError;
import com.tormeria.mercury.server.model.BaseResponse;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
* desc:内部控制台登录校验过滤器
 *
*/
@Component
@Order(-1)
public class LoginFilter implements WebFilter {


    private static final Logger log = LoggerFactory.getLogger(LoginFilter.class);


    @Autowired
    private RedisTemplate redisTemplate;

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        //获取请求uri
        String requestURI = exchange.getRequest().getURI().getPath();
        //开启内部控制台验证
        if (requestURI.startsWith("/mercury/api/")) {
            //配置白名单
            if (!requestURI.startsWith("/mercury/api/v1/app_info/login")
                            && !requestURI.startsWith("/mercury/api/v1/app_info/getLRUCache")
                    && !requestURI.startsWith("/mercury/api/v1/app_info/clearLRUCache")
            ) {
                // The id header names the Redis key whose value is the expected session token.
                String expectToken = exchange.getRequest().getHeaders().getFirst("token");
                String userName = exchange.getRequest().getHeaders().getFirst("id");
                if (StringUtils.isEmpty(expectToken) || StringUtils.isEmpty(userName)) {
                    return exchange.getResponse().writeWith(Flux.just(exchange.getResponse().bufferFactory()
                            .wrap(JSON.toJSONString(BaseResponse.error(IError.NO_LOGIN)).getBytes())));
                }
                // RedisTemplate is untyped here, so the stored value is cast to String.
                String token = (String) redisTemplate.opsForValue().get(userName);
                // A blank or absent stored token is rejected before comparing, and Objects.equals
                // then demands an exact, case-sensitive match with the header value.
                if (StringUtils.isBlank(token) || (!Objects.equals(expectToken, token))) {
                    return exchange.getResponse().writeWith(Flux.just(exchange.getResponse().bufferFactory()
                            .wrap(JSON.toJSONString(BaseResponse.error(IError.NO_LOGIN)).getBytes())));
                }

            }
        }
        return chain.filter(exchange);
    }
}
