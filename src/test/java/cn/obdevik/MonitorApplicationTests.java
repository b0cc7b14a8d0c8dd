/*
 * Integration tests run the full application on a random port. They check three things: static
 * files served under /upload, registering an application and polling its health, and the
 * MonitorDao operation-log queries against real tables seeded through JdbcTemplate.
 */
package cn.obdevik;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.obdevik.log.dao.po.OperationLogDO;
import cn.obdevik.monitor.dao.MonitorDao;
import cn.obdevik.monitor.vo.Entity;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 上传文件、Spring Boot Admin与操作记录测试
 *
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MonitorApplicationTests {

    @Resource
    private TestRestTemplate restTemplate;

    @Resource
    private MonitorDao monitorDao;

    @Resource
    private JdbcTemplate jdbcTemplate;

    @Test
    void servesUploadedFiles() {
        // The body must be exactly hello followed by a newline.
        assertEquals("hello\n", restTemplate.getForObject("/upload/hello.txt", String.class));
    }

    @Test
    void listsAndPollsARegisteredApplication() throws Exception {
        Map<String, String> registration = new HashMap<>();
        registration.put("name", "demo");
        // The health URL points back at the static file, so the health poll gets a successful
        // response and can mark the instance UP.
        registration.put("healthUrl", restTemplate.getRootUri() + "/upload/hello.txt");
        assertEquals(HttpStatus.CREATED, restTemplate.postForEntity("/instances", registration, String.class).getStatusCode());
        // Only the first listed application is read, so the test relies on it being the one just
        // registered.
        Map<?, ?> application = restTemplate.getForObject("/applications", Map[].class)[0];
        // The status changes asynchronously after registration, so the test polls up to 50 times
        // at 100 ms intervals, about five seconds in all.
        for (int i = 0; i < 50 && !"UP".equals(application.get("status")); i++) {
            Thread.sleep(100);
            application = restTemplate.getForObject("/applications", Map[].class)[0];
        }
        // Joining name and status into one string lets a single assertion report both on failure.
        assertEquals("demo UP", application.get("name") + " " + application.get("status"));
    }

    @Test
    void queriesOperationsNewestFirstAndCountsPerDay() {
        // Clearing the table first makes the counts and the ordering depend only on the three
        // inserts below.
        jdbcTemplate.update("DELETE FROM operation_log");
        String insert = "INSERT INTO operation_log (admin_id, operation, ip, create_time) VALUES (?, ?, ?, ?)";
        jdbcTemplate.update(insert, 1, "login", "10.0.0.1", Timestamp.valueOf("2026-01-01 08:00:00"));
        jdbcTemplate.update(insert, 1, "edit", "10.0.0.1", Timestamp.valueOf("2026-01-01 09:00:00"));
        jdbcTemplate.update(insert, 2, "logout", "10.0.0.2", Timestamp.valueOf("2026-01-02 10:00:00"));
        // Rows come newest first by create time, so the third insert (logout) is first and the
        // second (edit) is next.
        List<OperationLogDO> operations = monitorDao.queryOperation();
        OperationLogDO newest = operations.get(0);
        // Turning the Date back into a Timestamp makes its text end with the ".0" fraction that
        // the expected string contains.
        assertEquals("3 logout edit 2 10.0.0.2 2026-01-02 10:00:00.0", operations.size() + " " + newest.getOperation()
                + " " + operations.get(1).getOperation() + " " + newest.getAdminId() + " " + newest.getIp() + " "
                + new Timestamp(newest.getCreateTime().getTime()));
        // queryLog groups rows by day in ascending order: two rows fall on the first day and one
        // on the second.
        List<Entity> days = monitorDao.queryLog();
        assertEquals("2026-01-01=2 2026-01-02=1", days.get(0).getName() + "=" + days.get(0).getValue() + " "
                + days.get(1).getName() + "=" + days.get(1).getValue());
    }

}
