/*
 * Offers system endpoints under /system/: one asks SystemInfoService to reload the rate-limiter
 * settings, and the other returns the server's current date and time.
 */
package com.tormeria.mercury.server.controller;

import com.tormeria.mercury.server.model.BaseResponse;
import com.tormeria.mercury.server.service.SystemInfoService;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * 修改 限流的信息等系统相关的信息
 *
 */
@RestController
@RequestMapping(value = "/system/")
public class SystemInfoController {
    private static final Logger log = LoggerFactory.getLogger(SystemInfoController.class);

    @Autowired
    private SystemInfoService systemInfoService;


    /**
     * 刷新限流配置
     *
     * @return
     */
    @GetMapping(value = "/updateRateLimiterInfo")
    public Mono<BaseResponse> updateRateLimiterInfo() {
        // The reload runs synchronously, so success is only sent after it returns without
        // throwing.
        systemInfoService.updateRateLimiterInfo();
        return Mono.just(BaseResponse.success());
    }

    /**
     * 获取系统时间
     *
     * @return
     */
    @GetMapping(value = "/getCurrentDate")
    public Mono<BaseResponse> getCurrentDate() {
        // LocalDateTime.now() uses the server's default time zone and carries no offset, so
        // clients receive the local wall-clock time without the zone it belongs to.
        return Mono.just(BaseResponse.success(LocalDateTime.now()));
    }

}
