/*
 * Boots the Spring application and registers the MyBatis mapper interfaces found in the
 * cn.obdevik.monitor.dao package.
 */
package cn.obdevik;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 监控服务启动类
 *
 */
@SpringBootApplication
@MapperScan("cn.obdevik.monitor.dao")
public class MonitorApplication {

    public static void main(String[] args) {
        SpringApplication.run(MonitorApplication.class, args);
    }

}
