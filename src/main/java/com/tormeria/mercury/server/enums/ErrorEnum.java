/*
 * Error codes paired with display messages and exposed through the IError interface. Each constant
 * fixes a numeric-string code and a Chinese message, and GENERAL_ERROR uses "-1" as its code.
 */
package com.tormeria.mercury.server.enums;

import com.tormeria.mercury.server.common.IError;

/**
* 错误枚举
*
*/
public enum ErrorEnum implements IError {
    /**
     * 接口常用异常
     */
    GENERAL_ERROR("-1","通用错误"),
    SYSYTEM_UNKNOW("900000", "系统未知错误"),
    PARAM_CHECK_FAILD("900101", "参数校验失败"),
    DATA_NOT_EXIST("900200", "数据不存在"),
    DATA_ERROR("900201", "数据异常"),
    FEIGN_FAIL("900102", "Feign服务调用异常"),
    NO_PERMISSION("1110001","登录权限校验未通过"),
    REQUEST_BUSINESS("900300", "请求繁忙，请稍后再试")

    ;
    private String errCode;

    private String msg;

    /**
     * Code and message are assigned only here, so each constant's values never change after the
     * enum is loaded.
     */
    ErrorEnum(String errCode, String msg) {
        this.errCode = errCode;
        this.msg = msg;
    }

    @Override
    public String getMsg() {
        return this.msg;
    }

    @Override
    public String getErrCode() {
        return this.errCode;
    }
}
