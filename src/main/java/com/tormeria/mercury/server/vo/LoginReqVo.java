/*
 * Login form fields, user name and password, bound from the posted form.
 */
package com.tormeria.mercury.server.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class LoginReqVo {
    @ApiModelProperty(value = "用户名")
    private String userName;

    @ApiModelProperty(value = "密码")
    private String password;
}
