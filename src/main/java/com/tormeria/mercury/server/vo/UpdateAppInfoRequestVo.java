/*
 * Request body for editing an existing application record chosen by id; unlike the save request,
 * appPort carries no constraint and an extra status field is accepted.
 */
package com.tormeria.mercury.server.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

@Data
public class UpdateAppInfoRequestVo {
    @ApiModelProperty(value = "主键")
    @NotNull(message = "主键不能为空")
    private Long id;

    @ApiModelProperty(value = "应用名称")
    @NotBlank(message = "应用名称不能为空")
    private String applicationName;

    @ApiModelProperty(value = "节点名称")
    @NotBlank(message = "节点名称不能为空")
    private String appCode;

    @ApiModelProperty(value = "内网ip")
    private String intranetIp;

    @ApiModelProperty(value = "外网ip")
    private String extranetIp;

    @ApiModelProperty(value = "应用端口号")
    private String appPort;

    @ApiModelProperty(value = "备注")
    private String remark;

    @ApiModelProperty(value = "域名")
    private String domainName;

    /**
     * As in the save request, 1 means intranet and 2 extranet; only non-null is declared.
     */
    @ApiModelProperty(value = "1代表使用内网，2代表使用外网")
    @NotNull(message = "IP类型不能为空")
    private Integer ipType;

    /**
     * Has no constraint, so a null status passes validation.
     */
    private Integer status;

    @NotNull(message = "是否需要前缀不能为空")
    private Integer needPrefix;

}
