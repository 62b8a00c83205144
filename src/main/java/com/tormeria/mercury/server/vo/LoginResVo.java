/*
 * Login answer: the issued token and the user name it was issued for.
 */
package com.tormeria.mercury.server.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class LoginResVo {
    @ApiModelProperty(value = "登录令牌")
    private String token;

    @ApiModelProperty(value = "用户名")
    private String userName;
}
