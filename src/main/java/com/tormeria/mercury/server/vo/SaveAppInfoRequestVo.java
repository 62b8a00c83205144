/*
 * Request body for registering an application node, with Bean Validation annotations requiring a
 * non-blank name, code and port and a non-null IP type and prefix flag; the IPs, remark and domain
 * name are optional.
 */
package com.tormeria.mercury.server.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

@Data
public class SaveAppInfoRequestVo {
    @ApiModelProperty(value = "应用名称")
    @NotBlank(message = "应用名称不能为空")
    private String applicationName;

    @ApiModelProperty(value = "节点名称")
    @NotBlank(message = "节点名称不能为空")
    private String appCode;

    @ApiModelProperty(value = "内网IP")
    private String intranetIp;

    @ApiModelProperty(value = "外网IP")
    private String extranetIp;

    @ApiModelProperty(value = "应用端口号")
    @NotBlank(message = "应用端口号不能为空")
    private String appPort;

    @ApiModelProperty(value = "备注")
    private String remark;

    @ApiModelProperty(value = "域名")
    private String domainName;

    /**
     * The description maps 1 to the intranet IP and 2 to the extranet IP, but only non-null is
     * declared.
     */
    @ApiModelProperty(value = "1代表使用内网，2代表使用外网")
    @NotNull(message = "IP类型不能为空")
    private Integer ipType;

    /**
     * Only presence is declared; no allowed values are given here.
     */
    @NotNull(message = "是否需要前缀不能为空")
    private Integer needPrefix;

}
