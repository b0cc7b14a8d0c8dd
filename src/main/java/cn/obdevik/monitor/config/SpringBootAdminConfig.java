package cn.obdevik.monitor.config;

import de.codecentric.boot.admin.server.config.EnableAdminServer;

import org.springframework.context.annotation.Configuration;

/**
 * SpringBootAdmin配置类
 *
 */
@Configuration
@EnableAdminServer
public class SpringBootAdminConfig {
}
