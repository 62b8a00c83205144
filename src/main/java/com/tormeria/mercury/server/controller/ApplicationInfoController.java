/*
 * Exposes JSON endpoints under /mercury/api/v1/app_info to page through, add, change, delete, take
 * up or down and read application service records, plus login, refresh and a list of app codes.
 * Handlers that take a BindingResult check it first and reply with the first field error's
 * message. Otherwise each handler calls the service synchronously and wraps the result in an
 * already completed Mono. Only login catches service exceptions; elsewhere they propagate to the
 * framework.
 */
package com.tormeria.mercury.server.controller;

import com.tormeria.mercury.server.model.ApplicationInfoEntity;
import com.tormeria.mercury.server.model.BaseResponse;
import com.tormeria.mercury.server.model.PageResult;
import com.tormeria.mercury.server.service.ApplicationInfoService;
import com.tormeria.mercury.server.vo.BaseReqVo;
import com.tormeria.mercury.server.vo.LoginReqVo;
import com.tormeria.mercury.server.vo.LoginResVo;
import com.tormeria.mercury.server.vo.SaveAppInfoRequestVo;
import com.tormeria.mercury.server.vo.SearchAppInfoParamVo;
import com.tormeria.mercury.server.vo.UpdateAppInfoRequestVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping(value = "/mercury/api/v1/app_info")
@Api(tags = "应用服务信息的接口")
public class ApplicationInfoController {
    private static final Logger log = LoggerFactory.getLogger(ApplicationInfoController.class);

    @Autowired
    private ApplicationInfoService applicationInfoService;

    /**
     * 刷新
     *
     * @return
     */
    @PostMapping(value = "/refresh")
    public Mono<BaseResponse> refresh() {
        // Mono.just means the service work has already run, on the request thread, before the Mono
        // is returned.
        applicationInfoService.refresh();
        return Mono.just(BaseResponse.success());
    }

    /**
     * 分页查询应用服务信息
     *
     * @param searchAppInfoParamVo
     * @return
     */
    @GetMapping(value = "/get_page_app_server_info_list")
    @ApiOperation("分页查询应用服务信息")
    public Mono<BaseResponse<PageResult<List<ApplicationInfoEntity>>>> getPageApplicationServerInfoList(
            @Valid SearchAppInfoParamVo searchAppInfoParamVo, BindingResult bindingResult) {
        // Only field errors are checked; getFieldError returns the first one, so the client sees a
        // single message even when several fields fail.
        if (bindingResult.hasFieldErrors()) {
            return Mono.just(BaseResponse.error(bindingResult.getFieldError().getDefaultMessage()));
        }
        // The search form is passed as bound, paging and filters included.
        PageResult<List<ApplicationInfoEntity>> pageResult = applicationInfoService.getPageApplicationServerInfoList(searchAppInfoParamVo);
        return Mono.just(BaseResponse.success(pageResult));
    }

    /**
     * 增加应用服务信息
     *
     * @param saveAppInfoRequestVo
     * @return
     */
    @PostMapping(value = "/save")
    @ApiOperation("增加应用服务信息")
    public Mono<BaseResponse> save(@Valid SaveAppInfoRequestVo saveAppInfoRequestVo, BindingResult bindingResult) {
        if (bindingResult.hasFieldErrors()) {
            return Mono.just(BaseResponse.error(bindingResult.getFieldError().getDefaultMessage()));
        }
        // Reached only when every field constraint on the form passed.
        applicationInfoService.save(saveAppInfoRequestVo);
        return Mono.just(BaseResponse.success());
    }

    /**
     * 登录
     *
     * @param loginReqVo
     * @return
     */
    @PostMapping(value = "/login")
    @ApiOperation("登录")
    public Mono<BaseResponse<LoginResVo>> login(@Valid LoginReqVo loginReqVo, ServerWebExchange exchange) {
        // With no BindingResult parameter, a failed validation of loginReqVo is raised by the
        // framework before this body runs, so the try only covers errors thrown by the service.
        LoginResVo loginResVo = null;
        try {
            loginResVo = applicationInfoService.login(loginReqVo);
        } catch (Exception e) {
            // Logs just the message, without the stack trace, and sends that same message back to
            // the client as the error text.
            log.error("applicationInfoService.login(loginReqVo)" + e.getMessage());
            return Mono.just(BaseResponse.error(e.getMessage()));
        }
        return Mono.just(BaseResponse.success(loginResVo));
    }

    /**
     * 删除应用服务信息
     *
     * @param deleteAppInfoReqVo
     * @return
     */
    @PostMapping(value = "/delete")
    @ApiOperation("删除应用服务信息")
    public Mono<BaseResponse> delete(BaseReqVo deleteAppInfoReqVo) {
        // The request is bound without @Valid, so the id goes to the service exactly as bound.
        applicationInfoService.delete(deleteAppInfoReqVo.getId());
        return Mono.just(BaseResponse.success());
    }

    /**
     * 修改应用服务信息
     *
     * @param updateAppInfoRequestVo
     * @return
     */
    @PostMapping(value = "/update")
    @ApiOperation("修改应用服务信息")
    public Mono<BaseResponse> updateById(@Valid UpdateAppInfoRequestVo updateAppInfoRequestVo, BindingResult bindingResult) {
        if (bindingResult.hasFieldErrors()) {
            return Mono.just(BaseResponse.error(bindingResult.getFieldError().getDefaultMessage()));
        }
        // Success is returned whenever the service returns normally; a thrown exception
        // propagates.
        applicationInfoService.updateById(updateAppInfoRequestVo);
        return Mono.just(BaseResponse.success());
    }

    /**
     * 上线或下线服务
     *
     * @param baseReqVo
     * @param bindingResult
     * @return
     */
    @PostMapping(value = "/upOrDownService")
    @ApiOperation("修改应用服务信息")
    public Mono<BaseResponse> upOrDownService(@Valid BaseReqVo baseReqVo, BindingResult bindingResult) {
        if (bindingResult.hasFieldErrors()) {
            return Mono.just(BaseResponse.error(bindingResult.getFieldError().getDefaultMessage()));
        }
        // The same BaseReqVo type as delete is used here, but validated.
        applicationInfoService.upOrDownService(baseReqVo);
        return Mono.just(BaseResponse.success());
    }

    /**
     * 根据id查询应用服务信息
     *
     * @param id
     * @return
     */
    @GetMapping(value = "/get_by_id")
    @ApiOperation("修改应用服务信息")
    public Mono<BaseResponse<ApplicationInfoEntity>> getById(@RequestParam(value = "id") Long id) {
        // Whatever the service returns, null included, is wrapped as a success response.
        ApplicationInfoEntity applicationServerInfoEntity = applicationInfoService.getById(id);
        return Mono.just(BaseResponse.success(applicationServerInfoEntity));
    }


    @GetMapping(value = "/get_all_app_code")
    @ApiOperation("查询所有的appCode")
    public Mono<BaseResponse<List<String>>> getAllAppCode() {
        // Returned without transformation.
        List<String> appCodeList = applicationInfoService.getAllAppCode();
        return Mono.just(BaseResponse.success(appCodeList));
    }
}
