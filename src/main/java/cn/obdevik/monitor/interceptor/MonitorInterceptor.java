/*
 * Gates each handled request. It passes only when RequestFlowService finds no SQL injection and
 * then admits the request. Otherwise it answers 403 and stops the handler chain.
 */
package cn.obdevik.monitor.interceptor;

import cn.obdevik.monitor.service.RequestFlowService;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 请求监控拦截器
 *
 */
public class MonitorInterceptor implements HandlerInterceptor {

    @Resource
    private RequestFlowService requestFlowService;

    /**
     * 无sql注入且未被封禁时放行，否则返回403
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // Because of the short-circuit, enter is never called for a request already flagged as
        // injection, so such a request is not counted as a visit.
        if (!requestFlowService.sqlInject(request) && requestFlowService.enter(request)) {
            return true;
        }
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        return false;
    }

}
