/*
 * Answers GET /check_health by running the service's health check and then replying with a success
 * response; if the check throws, the exception propagates and no success body is sent.
 */
package com.tormeria.mercury.server.controller;

import com.tormeria.mercury.server.model.BaseResponse;
import com.tormeria.mercury.server.service.ApplicationInfoService;

import io.swagger.annotations.Api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@Api(tags = "心跳检测")
public class CheckHealthController {
    private static final Logger log = LoggerFactory.getLogger(CheckHealthController.class);

    @Autowired
    private ApplicationInfoService applicationInfoService;


    /**
     * 心跳检测
     *
     * @return
     */
    @GetMapping("/check_health")
    public Mono<BaseResponse> checkHealth() {
        // The check runs synchronously before the Mono is built, so the response waits for it to
        // finish.
        applicationInfoService.checkHealth();
        return Mono.just(BaseResponse.success());
    }
}
