/*
 * Contract for error codes and messages, with two shared constants taken from ErrorEnum.
 */
package com.tormeria.mercury.server.common;

import com.tormeria.mercury.server.enums.ErrorEnum;

/**
 * 错误信息
 */
public interface IError {
    /**
     * 未登录或登录已失效
     */
    IError NO_LOGIN = ErrorEnum.NO_PERMISSION;

    /**
     * 请求繁忙（黑名单ip）
     */
    IError REQUEST_BUSINESS = ErrorEnum.REQUEST_BUSINESS;

    String getErrCode();

    String getMsg();
}
