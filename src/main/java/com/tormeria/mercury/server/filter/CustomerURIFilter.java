/*
 * Gateway global filter that sends each routed request to a backend node from the in-memory
 * application registry, keyed by the first path segment (the app code). It takes the client's
 * original URL from GATEWAY_ORIGINAL_REQUEST_URL_ATTR, builds a backend URL with getRpcUrl and
 * stores it in GATEWAY_REQUEST_URL_ATTR for the routing filter that sends the request. Paths
 * listed in MercuryConstant.PUSH_DISPATCH_URL take a separate branch: the JSON body is rewritten
 * by buildSmsParam from push settings read from the database, and the request goes to the
 * configured cloud URL instead. Requests without the original URL attribute pass through
 * unchanged.
 */
package com.tormeria.mercury.server.filter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tormeria.mercury.server.common.ApplicationInfoMap;
import com.tormeria.mercury.server.common.MercuryConstant;
import com.tormeria.mercury.server.enums.IpTypeEnum;
import com.tormeria.mercury.server.mapper.PushConfigMapper;
import com.tormeria.mercury.server.mapper.PushUrlInfoMapper;
import com.tormeria.mercury.server.model.ApplicationInfoEntity;
import com.tormeria.mercury.server.model.PushConfigEntity;
import com.tormeria.mercury.server.model.PushUrlInfoEntity;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.gateway.support.BodyInserterContext;
import org.springframework.cloud.gateway.support.CachedBodyOutputMessage;
import org.springframework.cloud.gateway.support.DefaultServerRequest;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequestDecorator;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.BodyInserter;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 服务调用过滤器, 请求转发路由 自定义请求转发URI验证过滤器
 *
 */
@Component
public class CustomerURIFilter implements GlobalFilter, Ordered {
    private static final Logger log = LoggerFactory.getLogger(CustomerURIFilter.class);

    @Resource
    private PushUrlInfoMapper pushUrlInfoMapper;

    @Resource
    private PushConfigMapper pushConfigMapper;

    /**
     * Holds the application nodes for each app code and is consulted on every routed request to
     * choose a target.
     */
    @Autowired
    private ApplicationInfoMap applicationInfoMap;

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        Object uriObj = exchange.getAttributes().get(ServerWebExchangeUtils.GATEWAY_ORIGINAL_REQUEST_URL_ATTR);
        if (uriObj != null) {
            // The gateway keeps original URLs in a LinkedHashSet as path rewrites happen, so the
            // first element is the URL the client actually sent.
            URI originUrl = (URI) new ArrayList<>((LinkedHashSet) uriObj).get(0);
            //原始请求源地址
            String requestUri = originUrl.getPath().substring(1);
            // Drops the leading slash and then the first segment. For example, /sms/send/text
            // gives send/text, which must equal one comma-separated PUSH_DISPATCH_URL entry in
            // full. A path such as /sms keeps sms, because indexOf returns -1 and substring(0)
            // keeps the whole string.
            requestUri = requestUri.substring(requestUri.indexOf("/") + 1);
            if (StringUtils.isNotBlank(requestUri)
                    && Arrays.asList(MercuryConstant.PUSH_DISPATCH_URL.split(",")).contains(requestUri)) {
                log.info("enter push dispatch !!");
                //获取app code
                String appCode = getAppCode(originUrl);
                //获取预制的推送url相关信息
                PushUrlInfoEntity pushUrlInfoEntity = pushUrlInfoMapper.selectCloudUrl(requestUri);
                //获取预制推送云url的 clientCode配置
                PushConfigEntity pushConfigEntity = pushConfigMapper.selectOne(appCode);
                // The body is read as one String, so the rewrite sees the whole JSON payload. An
                // empty body yields an empty Mono, so flatMap and buildSmsParam never run.
                ServerRequest serverRequest = new DefaultServerRequest(exchange);
                Mono<String> modifiedBody = serverRequest.bodyToMono(String.class).flatMap(body ->
                        Mono.just(buildSmsParam(body, pushUrlInfoEntity, pushConfigEntity)));
                BodyInserter bodyInserter = BodyInserters.fromPublisher(modifiedBody, String.class);

                HttpHeaders headers = new HttpHeaders();
                headers.putAll(exchange.getRequest().getHeaders());
                // Content-Length is removed because the rewritten body's length differs from the
                // original. The decorator below either sets it again or switches to chunked
                // transfer.
                headers.remove(HttpHeaders.CONTENT_LENGTH);

                // Collects the inserted body so that the decorated request can replay it from
                // getBody.
                CachedBodyOutputMessage outputMessage = new CachedBodyOutputMessage(exchange, headers);
                // Routing starts only after the new body has been written into outputMessage.
                // Mono.defer postpones building the decorator and the target URL until then.
                return bodyInserter.insert(outputMessage, new BodyInserterContext())
                        .then(Mono.defer(() -> {
                            ServerHttpRequestDecorator decorator = new ServerHttpRequestDecorator(
                                    exchange.getRequest()) {
                                @Override
                                public HttpHeaders getHeaders() {
                                    // This reads the stripped header copy, where getContentLength
                                    // returns -1 when no length is present, and that selects
                                    // chunked transfer encoding.
                                    long contentLength = headers.getContentLength();
                                    HttpHeaders httpHeaders = new HttpHeaders();
                                    httpHeaders.putAll(super.getHeaders());
                                    if (contentLength > 0) {
                                        httpHeaders.setContentLength(contentLength);
                                    } else {
                                        httpHeaders.set(HttpHeaders.TRANSFER_ENCODING, "chunked");
                                    }
                                    return httpHeaders;
                                }

                                @Override
                                public Flux<DataBuffer> getBody() {
                                    return outputMessage.getBody();
                                }
                            };
                            // The target starts from the stored cloud URL, but getRpcUrl still
                            // resolves host and prefix through the registry, using the cloud URL's
                            // own first path segment as the app code.
                            String cloudUrl = pushUrlInfoEntity.getCloudUrl();
                            try {
                                URI cloudURI = new URI(cloudUrl);
                                String cloudRpcUrl = getRpcUrl(cloudURI);
                                log.info("rpc url->{}", cloudRpcUrl);
                                URI rpcURI = new URI(cloudRpcUrl);
                                upgradeConnection(rpcURI, rpcURI.getScheme());
                                // This overwrites the target URL that the routing filter will use
                                // for this exchange.
                                exchange.getAttributes().put(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR, rpcURI);
                            } catch (URISyntaxException e) {
                                log.error("valid URL->{}", e);
                                return Mono.error(e);
                            }
                            // The mutated exchange carries the decorator, so downstream filters
                            // see the rewritten body and adjusted headers.
                            return chain.filter(exchange.mutate().request(decorator).build());
                        }));


            }

            // This point is reached only for non-dispatch paths, because the dispatch branch
            // returns above.
            String rpcUrl = getRpcUrl(originUrl);
            log.info("rpc url->{}", rpcUrl);
            try {
                // Any failure while building the URI ends the exchange with an error signal
                // instead of routing it.
                URI uri = new URI(rpcUrl);
                upgradeConnection(uri, uri.getScheme());
                exchange.getAttributes().put(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR, uri);
            } catch (Exception e) {
                log.error("valid URL->{}", e);
                return Mono.error(e);
            }
        }
        return chain.filter(exchange);
    }

    /**
     * 获取服务调用地址
     *
     * @param originUrl
     */
    private String getRpcUrl(URI originUrl) {
        //获取app code
        String appCode = getAppCode(originUrl);
        List<ApplicationInfoEntity> applicationInfoEntityList = applicationInfoMap.get(appCode);

        // A node is picked on each call, so repeated requests for one app code are spread across
        // its nodes.
        ApplicationInfoEntity applicationInfoEntity = getRandomApplicationInfo(applicationInfoEntityList);
        //获取应用转发地址前缀
        String rpcUrlPrefix = getRpcUrlPrefix(applicationInfoEntity);

        //原始请求源地址
        String requestUri = originUrl.getRawPath().substring(1);

        // When the app needs a prefix and the path is not a cloud swagger path, the whole path is
        // forwarded, including the app code; otherwise the first segment is stripped. For example,
        // /crm/user/list stays /crm/user/list in the first case and becomes /user/list in the
        // second, and /crm alone becomes an empty path.
        if ((applicationInfoEntity.getNeedPrefix().intValue() != MercuryConstant.NO_NEED_PREFIX.intValue()) && !isCloudSwaggerApi(requestUri)) {
            requestUri = "/" + requestUri;
        } else {
            // 去掉第一级路径(app code)
            if (requestUri.indexOf("/") != -1) {
                requestUri = requestUri.substring(requestUri.indexOf("/"));
            } else {
                requestUri = "";
            }
        }
        String rpcUrl = rpcUrlPrefix + requestUri;

        // With a single argument, isNoneBlank behaves as isNotBlank. The raw query is copied
        // character by character, and only CJK ideographs are percent-encoded as UTF-8, so text
        // that is already escaped stays as it is. For example, name=张 becomes name=%E5%BC%A0.
        if (StringUtils.isNoneBlank(originUrl.getRawQuery())) {
            try {
                String param = originUrl.getRawQuery();
                rpcUrl = rpcUrl + "?";
                for (int i = 0; i < param.length(); i++) {
                    char charAt = param.charAt(i);
                    if (isChineseChar(charAt)) {
                        String encode = URLEncoder.encode(charAt + "", "UTF-8");
                        rpcUrl = rpcUrl + encode;
                    } else {
                        rpcUrl = rpcUrl + charAt;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rpcUrl;
    }


    /**
     * True only for one character in the range U+4E00 to U+9FA5 of CJK unified ideographs.
     */
    public static boolean isChineseChar(char c) {
        return String.valueOf(c).matches("[\u4E00-\u9FA5]");
    }

    /**
     * 升级请求
     */
    private URI upgradeConnection(URI uri, String scheme) {
        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUri(uri).scheme(scheme);
        if (uri.getRawQuery() != null) {
            //原始的空格表示就是 %20所以直接替换一下原始空格
            uriComponentsBuilder.replaceQuery(uri.getRawQuery().replace("+", "%20"));
            uriComponentsBuilder.replaceQuery(uri.getRawQuery().replace("=", "%3D"));
        }
        // build(true) treats the components as already encoded, so they are not escaped a second
        // time.
        return uriComponentsBuilder.build(true).toUri();
    }


    /**
     * 获取 app code
     *
     * @param requestUrl 原始请求地址
     */
    public String getAppCode(URI requestUrl) {
        //原始请求源地址
        String requestUri = requestUrl.getPath().substring(1);
        // The app code is the first path segment, so /crm/user/list and /crm both give crm.
        String appCode = requestUri;
        if (requestUri.indexOf("/") != -1) {
            appCode = requestUri.substring(0, requestUri.indexOf("/"));
        }
        return appCode;
    }

    /**
     * 获得应用转发地址前缀
     */
    private String getRpcUrlPrefix(ApplicationInfoEntity applicationServerInfoEntity) {
        // ipType 1 and 2 use the unsecured prefix with the intranet or extranet IP plus appPort.
        // Any other value, including 3, falls through to the secured prefix with the domain name
        // and no port.
        if (applicationServerInfoEntity.getIpType().intValue() == IpTypeEnum.INTRANET_IP.getValue().intValue()) {
            return MercuryConstant.URL_PREFIX_UNSECURITY + applicationServerInfoEntity.getIntranetIp() + ":" + applicationServerInfoEntity.getAppPort();
        } else if (applicationServerInfoEntity.getIpType().intValue() == IpTypeEnum.EXTRANET_IP.getValue().intValue()) {
            return MercuryConstant.URL_PREFIX_UNSECURITY + applicationServerInfoEntity.getExtranetIp() + ":" + applicationServerInfoEntity.getAppPort();
        }
        return MercuryConstant.URL_PREFIX_SECURITY + applicationServerInfoEntity.getDomainName();
    }

    /**
     * 随机获取一个应用集群节点
     */
    private ApplicationInfoEntity getRandomApplicationInfo(List<ApplicationInfoEntity> applicationServerInfoEntityList) {
        // Math.random() lies in [0,1), so the index lies between 0 and size-1; for example, size 3
        // and 0.7 give index 2. On an empty list the index is 0 and get throws
        // IndexOutOfBoundsException.
        int index = (int) (Math.random() * applicationServerInfoEntityList.size());
        return applicationServerInfoEntityList.get(index);
    }

    private boolean isCloudSwaggerApi(String requestUri) {
        // Tested against the path that still includes the app code, looking for the lowercased
        // CLOUD_APP_CODE as a substring.
        return isSwaggerApi(requestUri) && requestUri.contains(MercuryConstant.CLOUD_APP_CODE.toLowerCase());
    }

    private boolean isSwaggerApi(String requestUri) {
        return requestUri.contains("swagger") || requestUri.contains("api-docs");
    }

    private String buildSmsParam(String bodyParam, PushUrlInfoEntity pushUrlInfoEntity, PushConfigEntity pushConfigEntity) {
        // The body must be a JSON object, because it is parsed into a fastjson Map that is edited
        // in place and serialized again.
        Map bodyMap = JSON.parseObject(bodyParam, Map.class);
        String addParam = pushUrlInfoEntity.getAddParam();
        String delParam = pushUrlInfoEntity.getDelParam();
        // addParam names a key that is set to the config's sign code, and delParam names a key to
        // remove. Either one may be null, and that step is then skipped.
        if (addParam != null) {
            bodyMap.put(addParam, pushConfigEntity.getSignCode());
        }
        if (delParam != null) {
            bodyMap.remove(delParam);
        }
        String codeValue = pushConfigEntity.getSmsClientCode();
        // An existing client code is replaced by the config's SMS client code unless it equals
        // EHOS_DOCTOR. The key is not added when the body lacks it.
        if (bodyMap.containsKey(MercuryConstant.CLIENT_CODE)) {
            String clientCode = bodyMap.get(MercuryConstant.CLIENT_CODE).toString();
            log.info("get clientCode =" + clientCode);
            if (!clientCode.equals(MercuryConstant.EHOS_DOCTOR)) {
                bodyMap.put(MercuryConstant.CLIENT_CODE, codeValue);
            }
        }
        // The SMS app code is likewise overwritten only when the key is already present.
        if (bodyMap.containsKey(MercuryConstant.SMS_APP_CODE)) {
            bodyMap.put(MercuryConstant.SMS_APP_CODE, codeValue);
        }
        if (bodyMap.containsKey(MercuryConstant.TEL)) {
            // TEL's value is serialized and parsed again so that it can be read as a JSON object.
            // Its MOBILE field is copied into PHONE, and TEL itself stays in the body.
            JSONObject json = JSON.parseObject(JSON.toJSONString(bodyMap.get(MercuryConstant.TEL)));
            bodyMap.put(MercuryConstant.PHONE, json.getString(MercuryConstant.MOBILE));
        }
        String bodyString = JSON.toJSONString(bodyMap);
        log.info("dispatch final push param =" + bodyString);
        return bodyString;
    }

    @Override
    public int getOrder() {
        // This runs after the gateway's RouteToRequestUrlFilter (order 10000), so the URL stored
        // here replaces the one taken from the route, and before the routing filters that send the
        // request.
        return 10101;
    }
}
