/*
 * Uniform JSON envelope with code, msg and data, built through the static factories.
 */
package com.tormeria.mercury.server.model;

import com.tormeria.mercury.server.common.IError;
import com.tormeria.mercury.server.enums.ErrorEnum;

import lombok.Data;

/**
 * 接口统一返回
 */
@Data
public class BaseResponse<T> {
    /**
     * The console tests compare code against this value to detect success.
     */
    public static final String SUCCESS_CODE = "0";

    private String code;

    private String msg;

    private T data;

    public static <T> BaseResponse<T> success() {
        return success(null);
    }

    public static <T> BaseResponse<T> success(T data) {
        BaseResponse<T> response = new BaseResponse<>();
        response.setCode(SUCCESS_CODE);
        response.setMsg("success");
        response.setData(data);
        return response;
    }

    public static <T> BaseResponse<T> error(String msg) {
        BaseResponse<T> response = new BaseResponse<>();
        // The generic error code is used, and data stays null.
        response.setCode(ErrorEnum.GENERAL_ERROR.getErrCode());
        response.setMsg(msg);
        return response;
    }

    public static <T> BaseResponse<T> error(IError error) {
        // Reuses the message-only factory, then replaces its generic code with the error's own
        // code.
        BaseResponse<T> response = error(error.getMsg());
        response.setCode(error.getErrCode());
        return response;
    }
}
