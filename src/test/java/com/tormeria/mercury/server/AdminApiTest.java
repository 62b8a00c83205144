/*
 * Exercises the console API end to end through the running program. Each test registers apps
 * through the inherited helpers or plain SQL. It then checks the database row, the in-memory
 * ApplicationInfoMap, the route hash in Redis, and whether a gateway call reaches the loopback
 * node. The support class resets state before each test, so no test depends on another.
 */
package com.tormeria.mercury.server;

import com.alibaba.fastjson.JSONObject;
import com.tormeria.mercury.server.common.ApplicationInfoMap;
import com.tormeria.mercury.server.common.GatewayConfig;
import com.tormeria.mercury.server.handler.CustomerRouteHandler;
import com.tormeria.mercury.server.utils.MailUtils;
import com.tormeria.mercury.server.vo.MailVo;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

/**
 * The console API, start-up and the system endpoints, through the running program.
 */
public class AdminApiTest extends MercuryTestSupport {

    /**
     * Maps each app code to its list of node rows; the tests read it to confirm that each console
     * change reloaded it.
     */
    @Autowired
    private ApplicationInfoMap applicationInfoMap;
    @Autowired
    private CustomerRouteHandler customerRouteHandler;

    @Test
    public void startLoadsRowsIntoTheMapAndRoutesAndParamsIntoRedis() {
        // The row is inserted with SQL, bypassing the console, so nothing knows about it until the
        // start-up steps below run.
        jdbcTemplate.update("INSERT INTO application_info (application_name, app_code, intranet_ip, app_port, ip_type,"
                + " need_prefix, status) VALUES ('boot', 'BOOT', '127.0.0.1', ?, 1, 1, 1)", String.valueOf(nodePort()));
        applicationInfoService.initAppServerMap();
        // These two calls replay start-up: the service fills the map from the table, and the
        // handler writes routes and params to Redis.
        customerRouteHandler.run();

        assertEquals("BOOT", applicationInfoMap.get("BOOT").get(0).getAppCode());
        // Route ids join the application name and app code with a colon, so boot and BOOT give
        // boot:BOOT.
        assertNotNull(stringRedisTemplate.opsForHash().get("gateway:routes", "boot:BOOT"));
        assertNotNull(stringRedisTemplate.opsForValue().get(GatewayConfig.REPLENISH_RATE_KEY));
        client.get().uri("/BOOT/ping").exchange().expectStatus().isOk();
    }

    @Test
    public void loginGivesATokenThatTheGuardAcceptsAndRejectsAWrongPassword() {
        // Any password other than the one set in the test properties gets code -1 with the
        // wrong-credentials message.
        JSONObject wrong = post("/login", form("userName", "admin", "password", "CHANGE_ME_PASSWORD"), false);
        assertEquals("-1", wrong.getString("code"));
        assertEquals("用户名或者密码错误", wrong.getString("msg"));

        String token = login();
        // A login stores its token under the user name, and later calls must send that token back
        // along with the id header.
        assertEquals(token, stringRedisTemplate.opsForValue().get("admin"));
        client.get().uri(API + "/get_all_app_code").header("token", token).header("id", "admin").exchange()
                .expectBody().jsonPath("$.code").isEqualTo("0");
    }

    @Test
    public void guardAnswersNoLoginWithoutOrWithWrongHeaders() {
        // Missing headers and a token that does not match the stored one both get the same
        // no-login code.
        client.get().uri(API + "/get_all_app_code").exchange()
                .expectBody().jsonPath("$.code").isEqualTo("1110001");
        client.get().uri(API + "/get_all_app_code").header("token", "stale").header("id", "admin").exchange()
                .expectBody().jsonPath("$.code").isEqualTo("1110001");
    }

    @Test
    public void pageListPagesTheRowsAndFiltersAndValidatesPageNum() {
        // PAGE_B is saved twice, giving three rows, so a page size of 2 must cut the list while
        // total stays at 3.
        saveApp("PAGE_A", "1", "1");
        saveApp("PAGE_B", "1", "1");
        saveApp("PAGE_B", "1", "1");

        JSONObject page = get("/get_page_app_server_info_list?pageNum=1&pageSize=2").getJSONObject("data");
        assertEquals(3, page.getIntValue("total"));
        assertEquals(2, page.getJSONArray("pageData").size());
        // Filtering by PAGE_A leaves one of the three rows.
        JSONObject filtered = get("/get_page_app_server_info_list?pageNum=1&pageSize=10&appCode=PAGE_A").getJSONObject("data");
        assertEquals(1, filtered.getIntValue("total"));
        // Without pageNum, the @NotNull message from SearchAppInfoParamVo comes back as msg.
        assertEquals("页码不能为空", get("/get_page_app_server_info_list?pageSize=10").getString("msg"));
    }

    @Test
    public void saveInsertsANormalRowWithItsRouteAndRejectsABlankName() {
        Long id = saveApp("SAVED", "1", "1");

        JSONObject row = get("/get_by_id?id=" + id).getJSONObject("data");
        // The save itself sets status 1 and a viewId, since the form sends neither.
        assertEquals(1, row.getIntValue("status"));
        assertNotNull(row.getString("viewId"));
        assertNotNull(applicationInfoMap.get("SAVED"));
        // The save also updated the map and routes, so the new code is routed without a refresh.
        client.get().uri("/SAVED/x").exchange().expectStatus().isOk();

        // An application name made of a single space counts as blank.
        JSONObject blank = post("/save", form("applicationName", " ", "appCode", "SAVED", "appPort", "1",
                "ipType", "1", "needPrefix", "1"), true);
        assertEquals("应用名称不能为空", blank.getString("msg"));
    }

    @Test
    public void updateChangesTheRowAndReloadsMapAndRoutes() {
        Long id = saveApp("OLD_CODE", "1", "1");

        // The form omits the IPs and port, yet the call below still reaches the node, so update
        // keeps those saved columns.
        JSONObject answer = post("/update", form("id", String.valueOf(id), "applicationName", "renamed",
                "appCode", "NEW_CODE", "ipType", "1", "needPrefix", "1"), true);

        assertEquals("0", answer.getString("code"));
        assertEquals("renamed", get("/get_by_id?id=" + id).getJSONObject("data").getString("applicationName"));
        // Changing the code drops the old code from the map along with its route, so only NEW_CODE
        // is forwarded.
        assertNull(applicationInfoMap.get("OLD_CODE"));
        client.get().uri("/NEW_CODE/x").exchange().expectStatus().isOk();
        client.get().uri("/OLD_CODE/x").exchange().expectStatus().isNotFound();
    }

    @Test
    public void deleteRemovesTheRowAndTheRouteOfTheLastNode() {
        Long id = saveApp("GONE", "1", "1");

        // GONE has a single node, so deleting it removes the row, the map entry and the gone:GONE
        // route.
        assertEquals("0", post("/delete", form("id", String.valueOf(id)), true).getString("code"));

        assertNull(get("/get_by_id?id=" + id).get("data"));
        assertNull(applicationInfoMap.get("GONE"));
        assertNull(stringRedisTemplate.opsForHash().get("gateway:routes", "gone:GONE"));
        client.get().uri("/GONE/x").exchange().expectStatus().isNotFound();

        saveApp("LAST", "1", "1");
        // Removing the last node by its viewId removes the code itself rather than leaving an
        // empty list.
        applicationInfoMap.del("LAST", applicationInfoMap.get("LAST").get(0).getViewId());
        assertNull(applicationInfoMap.get("LAST"));
    }

    @Test
    public void upOrDownTogglesTheStatusAndADownNodeIsNotRouted() {
        Long id = saveApp("TOGGLE", "1", "1");

        // Each call flips status between 1 and 2; a node at 2 is taken out of routing until it is
        // flipped back.
        post("/upOrDownService", form("id", String.valueOf(id)), true);
        assertEquals(2, get("/get_by_id?id=" + id).getJSONObject("data").getIntValue("status"));
        client.get().uri("/TOGGLE/x").exchange().expectStatus().isNotFound();

        post("/upOrDownService", form("id", String.valueOf(id)), true);
        assertEquals(1, get("/get_by_id?id=" + id).getJSONObject("data").getIntValue("status"));
        client.get().uri("/TOGGLE/x").exchange().expectStatus().isOk();
        assertEquals("主键不能为空", post("/upOrDownService", form(), true).getString("msg"));
    }

    @Test
    public void allAppCodesListsEachCodeOnce() {
        saveApp("CODE_A", "1", "1");
        saveApp("CODE_A", "1", "1");
        saveApp("CODE_B", "1", "1");

        // Duplicates collapse to one entry, and because assertArrayEquals checks order, CODE_A
        // must come before CODE_B.
        assertArrayEquals(new Object[]{"CODE_A", "CODE_B"}, get("/get_all_app_code").getJSONArray("data").toArray());
    }

    @Test
    public void refreshRebuildsTheMapAndRoutesFromTheTable() {
        jdbcTemplate.update("INSERT INTO application_info (application_name, app_code, intranet_ip, app_port, ip_type,"
                + " need_prefix, status) VALUES ('direct', 'DIRECT', '127.0.0.1', ?, 1, 1, 1)", String.valueOf(nodePort()));
        // A row inserted with SQL is not routed until /refresh rebuilds the map and routes from
        // the table.
        client.get().uri("/DIRECT/x").exchange().expectStatus().isNotFound();

        assertEquals("0", post("/refresh", form(), true).getString("code"));

        assertNotNull(applicationInfoMap.get("DIRECT"));
        client.get().uri("/DIRECT/x").exchange().expectStatus().isOk();
    }

    @Test
    public void systemEndpointsAnswerHealthTimeAndCopyParamsToRedis() {
        client.get().uri("/check_health").exchange().expectBody().jsonPath("$.code").isEqualTo("0");
        client.get().uri("/system/getCurrentDate").exchange().expectBody().jsonPath("$.data").isNotEmpty();

        // With the capacity key removed from Redis, the endpoint must copy it back from
        // system_param_config.
        stringRedisTemplate.delete(GatewayConfig.BURST_CAPACITY_KEY);
        client.get().uri("/system/updateRateLimiterInfo").exchange().expectBody().jsonPath("$.code").isEqualTo("0");
        assertEquals(jdbcTemplate.queryForObject("SELECT param_value FROM system_param_config WHERE param_key = ?",
                String.class, GatewayConfig.BURST_CAPACITY_KEY), stringRedisTemplate.opsForValue().get(GatewayConfig.BURST_CAPACITY_KEY));
    }

    @Test
    public void consolePagesRender() {
        // Each page must answer 200 and reference /console.js; the page path serves as the failure
        // message.
        for (String page : new String[]{"/login", "/login2", "/mercury", "/add", "/goEditPage?id=1"}) {
            String html = client.get().uri(page).exchange().expectStatus().isOk()
                    .expectBody(String.class).returnResult().getResponseBody();
            assertTrue(page, html.contains("/console.js"));
        }
    }

    @Test
    public void mailIsSentThroughTheGivenSender() {
        MailVo mailVo = new MailVo();
        mailVo.setFromAccount("gateway@localhost");
        mailVo.setToAccount("ops@localhost");
        mailVo.setSubject("subject");
        mailVo.setContent("text");
        // A Mockito mock replaces the mail sender, so nothing is sent and the message can be
        // captured.
        JavaMailSender sender = mock(JavaMailSender.class);

        MailUtils.sendMail(mailVo, sender);

        ArgumentCaptor<SimpleMailMessage> sent = ArgumentCaptor.forClass(SimpleMailMessage.class);
        verify(sender).send(sent.capture());
        // Each MailVo field must arrive unchanged, with the recipient as a one-element array.
        assertEquals("gateway@localhost", sent.getValue().getFrom());
        assertArrayEquals(new String[]{"ops@localhost"}, sent.getValue().getTo());
        assertEquals("subject", sent.getValue().getSubject());
        assertEquals("text", sent.getValue().getText());
    }
}
