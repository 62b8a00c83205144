/*
 * Checks what the gateway forwards by calling it and reading back what the loopback node recorded:
 * the raw path and query, the headers and the body. Apps are registered through saveApp, whose
 * ipType and needPrefix arguments pick the address and whether the app code is kept. Since nodeUri
 * is reset before each test, a null value shows that no call reached the node.
 */
package com.tormeria.mercury.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tormeria.mercury.server.common.GatewayConfig;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Calls through the gateway to the test server registered as the apps' node.
 */
public class GatewayTest extends MercuryTestSupport {

    /**
     * The server's random port, used by the calls that need a plain WebClient rather than the test
     * client.
     */
    @LocalServerPort
    private int port;

    @Test
    public void forwardKeepsOrStripsTheAppCodeAndEncodesChineseQueries() {
        saveApp("KEEP", "1", "1");
        saveApp("STRIP", "1", "2");

        // needPrefix 1 keeps /KEEP, and the query reaches the node percent-encoded as UTF-8, with
        // 张三 becoming %E5%BC%A0%E4%B8%89.
        client.get().uri("/KEEP/api?name=张三&n=1").exchange().expectStatus().isOk();
        assertEquals("/KEEP/api?name=%E5%BC%A0%E4%B8%89&n=1", nodeUri);
        // needPrefix 2 strips the code, so /STRIP/api arrives as /api.
        client.get().uri("/STRIP/api").exchange().expectStatus().isOk();
        assertEquals("/api", nodeUri);
        // encoded characters stay encoded, and a fragment of a push path is forwarded as usual
        WebClient.create().get().uri(URI.create("http://localhost:" + port + "/STRIP/a%3Fb?q=a%20b%26c")).exchange().block();
        assertEquals("/a%3Fb?q=a%20b%26c", nodeUri);
        client.get().uri("/STRIP/byh-push-center").exchange().expectStatus().isOk();
    }

    @Test
    public void ipTypePicksTheIntranetOrExtranetAddress() {
        saveApp("INTRANET", "1", "1");
        saveApp("EXTRANET", "2", "1");

        client.get().uri("/INTRANET/x").exchange().expectStatus().isOk();
        assertEquals("/INTRANET/x", nodeUri);
        client.get().uri("/EXTRANET/x").exchange().expectStatus().isOk();
        assertEquals("/EXTRANET/x", nodeUri);
    }

    @Test
    public void aDomainNodeIsCalledOverHttps() throws Exception {
        // A bare socket on a free loopback port receives the domain call; the domain name is set
        // by SQL, so refresh must reload it.
        try (ServerSocket domainNode = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            saveApp("DOMAIN", "3", "1");
            jdbcTemplate.update("UPDATE application_info SET domain_name = ? WHERE app_code = 'DOMAIN'",
                    "localhost:" + domainNode.getLocalPort());
            applicationInfoService.refresh();
            domainNode.setSoTimeout(10000);

            // The call is subscribed without waiting, since the socket never answers; only the
            // first byte the gateway sends matters.
            WebClient.create("http://localhost:" + port).get().uri("/DOMAIN/x").exchange().subscribe(answer -> { }, error -> { });

            try (Socket call = domainNode.accept()) {
                // 0x16 opens a TLS handshake record
                assertEquals(0x16, call.getInputStream().read());
            }
        }
    }

    @Test
    public void theNodeReceivesTheClientIpAsXForwardedFor() throws Exception {
        saveApp("REAL_IP", "1", "1");

        client.get().uri("/REAL_IP/x").exchange().expectStatus().isOk();

        String clientIp = nodeHeaders.getFirst("x-forwarded-for").split(",")[0];
        assertTrue(clientIp, InetAddress.getByName(clientIp).isLoopbackAddress());
    }

    @Test
    public void pushCallsAreRewrittenAndSentToTheCloudApp() {
        // DEPT strips its code, so the remaining path, byh-push-center/smsapi/sendauthcode,
        // matches request_url, and CLOUD receives the call at cloud_url.
        saveApp("DEPT", "1", "2");
        saveApp("CLOUD", "1", "1");
        jdbcTemplate.update("INSERT INTO push_url_info (request_url, cloud_url, add_param, del_param)"
                + " VALUES ('byh-push-center/smsapi/sendauthcode', '/CLOUD/push/sms/send', 'signName', 'secret')");
        jdbcTemplate.update("INSERT INTO push_config (app_code, sign_code, sms_client_code) VALUES ('DEPT', 'SIGN', 'CLIENT')");

        JSONObject sent = push("{\"clientCode\":\"APP\",\"smsAppCode\":\"X\",\"secret\":\"s\",\"tel\":{\"mobile\":\"13800000000\"}}");

        assertEquals("/CLOUD/push/sms/send", nodeUri);
        // The body gains signName from DEPT's sign_code, loses secret, takes CLIENT for both
        // clientCode and smsAppCode, and has tel.mobile moved to phone.
        assertEquals("SIGN", sent.getString("signName"));
        assertFalse(sent.containsKey("secret"));
        assertEquals("CLIENT", sent.getString("clientCode"));
        assertEquals("CLIENT", sent.getString("smsAppCode"));
        assertEquals("13800000000", sent.getString("phone"));
        // A clientCode of EHOS_DOCTOR is left as sent instead of being replaced.
        assertEquals("EHOS_DOCTOR", push("{\"clientCode\":\"EHOS_DOCTOR\"}").getString("clientCode"));
    }

    /**
     * Posts the JSON to DEPT's push path and parses the body the node received.
     */
    private JSONObject push(String body) {
        client.post().uri("/DEPT/byh-push-center/smsapi/sendauthcode").contentType(MediaType.APPLICATION_JSON)
                .syncBody(body).exchange().expectStatus().isOk();
        return JSON.parseObject(nodeBody);
    }

    @Test
    public void blacklistedIpsGetTheBusyAnswerAndOthersPass() {
        saveApp("GUARDED", "1", "1");
        // Entries are separated by a comma and a space, and the endpoint below copies the list to
        // Redis.
        jdbcTemplate.update("REPLACE INTO system_param_config (param_key, param_value) VALUES ('black_ip_list', '203.0.113.90, 203.0.113.7')");
        client.get().uri("/system/updateRateLimiterInfo").exchange().expectStatus().isOk();

        client.get().uri("/GUARDED/x").header("x-forwarded-for", "203.0.113.7").exchange()
                .expectBody().jsonPath("$.code").isEqualTo("900300");
        assertNull(nodeUri);
        client.get().uri("/GUARDED/x").exchange().expectStatus().isOk();
        client.get().uri("/GUARDED/x").header("x-forwarded-for", "203.0.113.9").exchange().expectBody(String.class).isEqualTo("node");
        // cleanState clears only the Redis key, so the table row is removed here to keep later
        // reloads from bringing it back.
        jdbcTemplate.update("DELETE FROM system_param_config WHERE param_key = 'black_ip_list'");
    }

    @Test
    public void aClientPastTheBurstGetsTooManyRequests() {
        saveApp("LIMITED", "1", "1");
        // A rate and capacity of 1 leave one token per second, so four quick calls from one IP
        // should meet at least one 429.
        jdbcTemplate.update("UPDATE system_param_config SET param_value = '1' WHERE param_key IN (?, ?)",
                GatewayConfig.REPLENISH_RATE_KEY, GatewayConfig.BURST_CAPACITY_KEY);
        try {
            client.get().uri("/system/updateRateLimiterInfo").exchange().expectStatus().isOk();
            int tooMany = 0;
            for (int i = 0; i < 4; i++) {
                HttpStatus status = client.get().uri("/LIMITED/x").header("x-forwarded-for", "203.0.113.20")
                        .exchange().returnResult(String.class).getStatus();
                tooMany += status == HttpStatus.TOO_MANY_REQUESTS ? 1 : 0;
            }
            assertNotEquals(0, tooMany);
            // A different IP has its own bucket and still passes.
            client.get().uri("/LIMITED/x").header("x-forwarded-for", "203.0.113.21").exchange().expectStatus().isOk();
        } finally {
            // Larger values are written back and reloaded so that later tests are not throttled.
            jdbcTemplate.update("UPDATE system_param_config SET param_value = '10' WHERE param_key = ?", GatewayConfig.REPLENISH_RATE_KEY);
            jdbcTemplate.update("UPDATE system_param_config SET param_value = '20' WHERE param_key = ?", GatewayConfig.BURST_CAPACITY_KEY);
            client.get().uri("/system/updateRateLimiterInfo").exchange().expectStatus().isOk();
        }
    }
}
