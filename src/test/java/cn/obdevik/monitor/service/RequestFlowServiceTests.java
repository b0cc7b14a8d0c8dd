/*
 * Drives RequestFlowService through MockMvc with a limit of 3, a one-second ban and a storage of
 * 5. An embedded GreenMail SMTP server on port 3025 receives the alert mail. Every request carries
 * its client IP in X-Forwarded-For. No handler matches these paths, so 404 means the interceptor
 * let the request through and 403 means it refused it.
 */
package cn.obdevik.monitor.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;

import cn.obdevik.monitor.vo.AccessInfo;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import javax.annotation.Resource;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * 请求监控测试
 *
 */
@SpringBootTest(properties = {"monitor.limit=3", "monitor.refuse=1000", "monitor.storage=5",
        "monitor.email=admin@localhost", "spring.mail.port=3025"})
@AutoConfigureMockMvc
class RequestFlowServiceTests {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    @Resource
    private MockMvc mockMvc;

    @Resource
    private RequestFlowService requestFlowService;

    // Returns only the status code and ignores the response body.
    private int call(MockHttpServletRequestBuilder request, String ip) throws Exception {
        return mockMvc.perform(request.header("X-Forwarded-For", ip)).andReturn().getResponse().getStatus();
    }

    @Test
    void bansAnIpAtTheLimitUntilRefuseRunsOutAndItsRequestsLeaveTheQueue() throws Exception {
        StringBuilder statuses = new StringBuilder();
        // The third request from .1 reaches the limit of 3 and is refused. The five distinct IPs
        // after it fill the storage of 5 and push the earlier .1 entries out of the queue. Even
        // so, the final .1 request is still refused while the ban lasts.
        for (String ip : "1 12 13 1 1 2 3 4 5 6 1".split(" ")) {
            statuses.append(call(get("/client/a"), "10.1.0." + ip)).append(' ');
        }
        // Waiting 1.1 s outlasts the 1000 ms ban. With its old entries gone from the queue, .1
        // passes again.
        Thread.sleep(1100);
        statuses.append(call(get("/client/a"), "10.1.0.1"));
        assertEquals("404 404 404 404 403 404 404 404 404 404 403 404", statuses.toString());
    }

    @Test
    void mailsTheBannedIp() throws Exception {
        // Three requests reach the limit and trigger the ban. The ban mails asynchronously, so the
        // test waits up to 5 s for the message.
        for (int i = 0; i < 3; i++) {
            call(get("/client/a"), "10.2.0.1");
        }
        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("检测到异常访问", mail.getSubject());
        // Only the start of the body is checked, so the text after the IP is not fixed by this
        // test.
        assertTrue(mail.getContent().toString().startsWith("IP地址：10.2.0.1，"));
    }

    @Test
    void refusesSqlInjectionAndBansOnlyOnParameters() throws Exception {
        // A parameter holding a quoted tautology is refused and also bans the IP, so a clean
        // follow-up request gets 403 too. The map records the offending value under the IP.
        assertEquals(403, call(get("/client/a").param("q", "1' or '1'='1"), "10.3.0.1"));
        assertEquals(403, call(get("/client/a"), "10.3.0.1"));
        assertEquals("1' or '1'='1", requestFlowService.getSqlMap().get("10.3.0.1"));
        // A suspicious word in the path alone is refused but does not ban, so the next clean
        // request from .2 passes with 404.
        assertEquals(403, call(get("/client/select"), "10.3.0.2"));
        assertEquals(404, call(get("/client/a"), "10.3.0.2"));
    }

    @Test
    void logsMonitoredRequestsOnly() throws Exception {
        // Of the three calls, only the first is expected to be recorded, because login paths and
        // OPTIONS requests are left out. That is why the last entries in both queues belong to .1.
        call(get("/admin/list?page=2").header("User-Agent", "probe").header("adminId", "7"), "10.4.0.1");
        call(get("/admin/login/a"), "10.4.0.2");
        call(options("/admin/list"), "10.4.0.3");
        AccessInfo info = requestFlowService.getAccessQueue().getLast();
        assertEquals("GET http://localhost/admin/list page=2 2 probe 7", info.method + " " + info.requestURL + " "
                + info.queryString + " " + info.parameters.get("page")[0] + " " + info.headers.get("User-Agent")
                + " " + info.headers.get("adminId"));
        // reduce((a, b) -> b) yields the last element of the request queue.
        assertEquals("10.4.0.1", requestFlowService.getQueue().stream().reduce((a, b) -> b).get().getIpAddr());
    }

}
