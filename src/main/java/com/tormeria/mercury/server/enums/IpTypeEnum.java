/*
 * Classifies how an application host is addressed: 1 for an intranet IP, 2 for an extranet IP and
 * 3 for a domain name, each with a display label.
 */
package com.tormeria.mercury.server.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * ip类型
 */
public enum IpTypeEnum {
    //ip类型 1:内网ip, 2:外网ip 3:域名
    INTRANET_IP(1, "内网ip"), EXTRANET_IP(2, "外网ip"), DOMAIN_NAME(3, "域名");

    private Integer value;
    private String display;

    /**
     * Maps each numeric value to its constant and is filled once by the static block when the enum
     * class initializes.
     */
    private static Map<Integer,IpTypeEnum> valueMap = new HashMap<>();

    static {
        for (IpTypeEnum e: values()) {
            valueMap.put(e.value,e);
        }
    }

    IpTypeEnum(int value, String display) {
        this.value = value;
        this.display = display;
    }

    public Integer getValue() {
        return value;
    }

    public String getDisplay() {
        return display;
    }

}
