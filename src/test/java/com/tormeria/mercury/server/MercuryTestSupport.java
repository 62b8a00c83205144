package com.tormeria.mercury.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.tormeria.mercury.server.service.ApplicationInfoService;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StreamUtils;
import org.springframework.web.reactive.function.BodyInserters;

/**
 * Runs the whole program against the MariaDB and Redis that scripts/services.sh starts (its own
 * database and Redis index), with a JDK HttpServer on loopback as every app's node.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:mariadb://localhost:3306/mercury_test?createDatabaseIfNotExist=true",
        "spring.redis.database=1", "mercury.admin.password=test-password"})
public abstract class MercuryTestSupport {
    protected static final String API = "/mercury/api/v1/app_info";

    // Created once per JVM; the null check in startNode keeps later test classes from binding a
    // second server.
    protected static HttpServer node;
    // The recorded fields are volatile because the server's handler thread writes them while the
    // test thread reads them.
    protected static volatile String nodeUri;
    protected static volatile Headers nodeHeaders;
    protected static volatile String nodeBody;

    @Autowired
    protected WebTestClient client;
    @Autowired
    protected JdbcTemplate jdbcTemplate;
    @Autowired
    protected StringRedisTemplate stringRedisTemplate;
    @Autowired
    protected ApplicationInfoService applicationInfoService;

    @BeforeClass
    public static void startNode() throws Exception {
        if (node != null) {
            return;
        }
        // Port 0 takes a free port, and a backlog of 0 leaves the queue length to the system
        // default.
        node = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        node.createContext("/", exchange -> {
            // The raw path and raw query keep percent escapes as received, which the encoding
            // assertions depend on.
            nodeUri = exchange.getRequestURI().getRawPath() + (exchange.getRequestURI().getRawQuery() == null
                    ? "" : "?" + exchange.getRequestURI().getRawQuery());
            nodeHeaders = exchange.getRequestHeaders();
            nodeBody = StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            // Every request gets a 200 answer with body node, whatever path it was sent to.
            byte[] answer = "node".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        node.start();
    }

    @Before
    public void cleanState() {
        jdbcTemplate.update("DELETE FROM application_info");
        jdbcTemplate.update("DELETE FROM push_url_info");
        jdbcTemplate.update("DELETE FROM push_config");
        stringRedisTemplate.delete("black_ip_list");
        // The tables are emptied first, so the refresh rebuilds from empty tables.
        applicationInfoService.refresh();
        // Only nodeUri is reset, so null means no request reached the node in this test; the
        // headers and body keep their last values.
        nodeUri = null;
    }

    protected static int nodePort() {
        return node.getAddress().getPort();
    }

    // Each call logs in again and returns the new token, which replaces the one stored under admin
    // in Redis.
    protected String login() {
        JSONObject answer = post("/login", form("userName", "admin", "password", "test-password"), false);
        return answer.getJSONObject("data").getString("token");
    }

    /**
     * Posts a form to the console API, logged in when asked, and returns the JSON answer.
     */
    protected JSONObject post(String path, MultiValueMap<String, String> form, boolean loggedIn) {
        String token = loggedIn ? login() : "";
        String body = client.post().uri(API + path).header("token", token).header("id", "admin")
                .body(BodyInserters.fromFormData(form)).exchange()
                .expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
        return JSON.parseObject(body);
    }

    protected JSONObject get(String pathAndQuery) {
        String body = client.get().uri(API + pathAndQuery).header("token", login()).header("id", "admin")
                .exchange().expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
        return JSON.parseObject(body);
    }

    // Arguments are read as name and value pairs; an odd count throws
    // ArrayIndexOutOfBoundsException on the last name, and no arguments give an empty form.
    protected static MultiValueMap<String, String> form(String... pairs) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            form.add(pairs[i], pairs[i + 1]);
        }
        return form;
    }

    /**
     * Registers the test server as a node through the console API and returns its id: only the
     * address that ipType picks (1 intranet, 2 extranet) leads to it.
     */
    protected Long saveApp(String appCode, String ipType, String needPrefix) {
        JSONObject answer = post("/save", form("applicationName", appCode.toLowerCase(), "appCode", appCode,
                "intranetIp", "1".equals(ipType) ? "127.0.0.1" : "127.0.0.2",
                "extranetIp", "2".equals(ipType) ? "127.0.0.1" : "127.0.0.2", "appPort", String.valueOf(nodePort()),
                "ipType", ipType, "needPrefix", needPrefix), true);
        org.junit.Assert.assertEquals("0", answer.getString("code"));
        // Returns the largest id among rows with this code.
        return jdbcTemplate.queryForObject("SELECT MAX(id) FROM application_info WHERE app_code = ?", Long.class, appCode);
    }
}
