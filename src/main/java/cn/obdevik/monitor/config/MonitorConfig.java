/*
 * Registers the monitoring interceptor on the admin and client paths, skipping the login, editor
 * and one template path. It also serves uploaded files from the classpath static upload folder.
 */
package cn.obdevik.monitor.config;

import cn.obdevik.monitor.interceptor.MonitorInterceptor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 监控系统配置类
 *
 */
@Configuration
public class MonitorConfig implements WebMvcConfigurer {

    @Bean
    public MonitorInterceptor monitorInterceptor() {
        return new MonitorInterceptor();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // 全局拦截器配置，这里排除了部分页面
        registry.addInterceptor(monitorInterceptor())
                .addPathPatterns("/admin/**", "/client/**")
                .excludePathPatterns("/admin/login/**", "/editor/**", "/admin/admin/template");
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // A request for /upload/a.png resolves to classpath:/static/upload/a.png.
        registry.addResourceHandler("/upload/**").addResourceLocations("classpath:/static/upload/");
    }

}
