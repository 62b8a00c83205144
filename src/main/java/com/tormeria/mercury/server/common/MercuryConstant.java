/*
 * Holds shared constants: record status codes, flags for whether a URL needs a scheme prefix, the
 * two scheme prefixes, app codes, request-parameter names and a comma-joined list of push-center
 * paths.
 */
package com.tormeria.mercury.server.common;

public class MercuryConstant {

    /**
     * Status values are boxed Integers (1 normal, -1 deleted, 2 down), so compare them with equals
     * rather than ==.
     */
    public static final Integer NORMAL_STATUS = 1;

    public static final Integer DELETE_STATUS = -1;

    /**
     * 服务下线状态
     */
    public static final Integer DOWN_STATUS = 2;

    /**
     * 需要URL前缀
     */
    public static final Integer NEED_PREFIX = 1;

    /**
     * 不需要URL的前缀
     */
    public static final Integer NO_NEED_PREFIX = 2;

    public static final String CLOUD_APP_CODE = "CLOUD";

    /**
     * URL非安全前缀
     */
    public static final String URL_PREFIX_UNSECURITY = "http://";

    /**
     * 安全请求URL的前缀
     */
    public static final String URL_PREFIX_SECURITY = "https://";

    /**
     * Seven paths in one string, separated by commas with no spaces and no leading slash; split on
     * ',' to get each path.
     */
    public static final String PUSH_DISPATCH_URL = "byh-push-center/smsapi/sendauthcode," +
            "byh-push-center/smsapi/verifismsauthcode," +
            "byh-push-center/ummsg/getPatientUmengMsgRecord," +
            "pushcenter/alismsapi/sendAuthCodeWithPhone," +
            "pushcenter/alismsapi/verifialismsauthcode," +
            "byh-push-center/ummsg/getumengmsg," +
            "pushcenter/getumrecord";

    /**
     * Parameter-name keys rather than values.
     */
    public static final String SMS_APP_CODE = "smsAppCode";

    public static final String CLIENT_CODE = "clientCode";

    public static final String TEL = "tel";

    public static final String MOBILE = "mobile";

    public static final String PHONE = "phone";

    public static final String EHOS_DOCTOR = "EHOS_DOCTOR";
}
