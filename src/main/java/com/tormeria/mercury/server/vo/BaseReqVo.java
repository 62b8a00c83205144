/*
 * Request carrying only an id; it is refused with 主键不能为空 when the id is missing.
 */
package com.tormeria.mercury.server.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
public class BaseReqVo {
    @ApiModelProperty(value = "主键")
    @NotNull(message = "主键不能为空")
    private Long id;
}
