/*
 * Row of application_info that describes one node of an app; several rows may share an appCode.
 */
package com.tormeria.mercury.server.model;

import java.util.Date;

import lombok.Data;

/**
 * 应用服务信息
 */
@Data
public class ApplicationInfoEntity {
    private Long id;

    private String applicationName;

    private String appCode;

    private String intranetIp;

    private String extranetIp;

    private String appPort;

    private String remark;

    private String domainName;

    /**
     * ip类型 1:内网ip, 2:外网ip 3:域名
     */
    private Integer ipType;

    /**
     * 1 keeps the app code at the front of the forwarded path, and 2 strips it.
     */
    private Integer needPrefix;

    /**
     * 1:正常 2:下线
     */
    private Integer status;

    private String viewId;

    private Date createTime;

    private Date updateTime;
}
