/*
 * Binds the configuration keys under the monitor prefix into a bean. The fields are boxed, so keys
 * left unset stay null. The tests use limit, refuse, storage and email to drive banning and alert
 * mail.
 */
package cn.obdevik.monitor.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 监控配置项
 *
 */
@Data
@Component
@ConfigurationProperties(prefix = "monitor")
public class MonitorProperties {

    private Boolean flow;

    private Integer storage;

    private Integer limit;

    /**
     * 封禁时长（毫秒）
     */
    private Long refuse;

    /**
     * 告警邮箱，未配置时不发邮件
     */
    private String email;

}
