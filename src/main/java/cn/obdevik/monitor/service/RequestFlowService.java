/*
 * Tracks incoming requests per client IP and decides whether each one may proceed. enter copies
 * the request details into a bounded access log and appends an IP-and-time record to a second
 * bounded queue. It then calls record, which refuses banned IPs and counts how often the IP
 * appears in that queue. An IP that goes over the limit is banned for the configured refuse time,
 * with an optional mail alert. sqlInject runs separately: when a parameter matches the pattern, it
 * stores that value and bans the IP in the same banMap that record checks.
 */
package cn.obdevik.monitor.service;

import cn.obdevik.common.framework.mail.core.MailExecutor;
import cn.obdevik.common.util.AgingMap;
import cn.obdevik.ip.util.IpAddrUtils;
import cn.obdevik.monitor.config.MonitorProperties;
import cn.obdevik.monitor.vo.AccessInfo;
import cn.obdevik.monitor.vo.RequestInfo;

import com.alibaba.fastjson.JSON;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

/**
 * IP访问流量监控
 *
 */
@Service
public class RequestFlowService {

    /**
     * 请求队列
     */
    private final ConcurrentLinkedQueue<RequestInfo> queue = new ConcurrentLinkedQueue<>();

    @Resource
    private MonitorProperties monitorProperties;

    @Resource
    private MailExecutor mailExecutor;

    /**
     * 保存浏览的业务路径
     */
    private final LinkedList<AccessInfo> accessQueue = new LinkedList<>();

    /**
     * 保存非法sql存放点
     */
    private final Map<String, String> sqlMap = new ConcurrentHashMap<>();

    /**
     * 存放封禁名单
     */
    private final AgingMap<String, String> banMap = new AgingMap<>();

    /**
     * sql注入检测正则表达式
     */
    private static final Pattern SQL_INJECTION_PATTERN = Pattern.compile("(?:\\b(?:select|or|update|delete|insert|truncate|alter|drop|create|exec|execute|declare|union|merge|call)\\b|\\b(?:--|;|'|\"|\\/\\*|\\*\\/|\\\\x).*)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * 记录请求并判断是否放行
     */
    public boolean enter(HttpServletRequest request) {
        // When monitoring is switched off, or for a CORS preflight, the request is allowed without
        // being recorded, so preflights never count toward an IP's limit.
        if (!monitorProperties.getFlow() || Objects.equals(request.getMethod(), "OPTIONS")) {
            return true;
        }
        // Details are logged before the ban check, so requests from banned IPs still appear in
        // accessQueue.
        storeRequestInfo(request);
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.setIpAddr(IpAddrUtils.getIpAddr(request));
        // The trim runs before the add and tests with >, so the queue settles at storage+1
        // entries; with a storage of 100 it holds 101.
        if (queue.size() > monitorProperties.getStorage()) {
            queue.poll();
        }
        // The time is hour:minute without zero padding, so 9:05 becomes "9:5".
        requestInfo.setDate(this.format());
        queue.add(requestInfo);
        return record(requestInfo);
    }

    /**
     * 保存请求信息
     */
    public void storeRequestInfo(HttpServletRequest request) {
        AccessInfo accessInfo = new AccessInfo();
        // 赋值
        accessInfo.timestamp = System.currentTimeMillis();
        accessInfo.method = request.getMethod();
        accessInfo.requestURL = request.getRequestURL().toString();
        accessInfo.queryString = request.getQueryString();
        accessInfo.protocol = request.getProtocol();
        accessInfo.remoteAddr = request.getRemoteAddr();
        accessInfo.remoteHost = request.getRemoteHost();
        accessInfo.remotePort = request.getRemotePort();
        accessInfo.serverName = request.getServerName();
        accessInfo.serverPort = request.getServerPort();

        // Only these four headers are copied, and missing ones are skipped rather than stored as
        // null.
        String[] headers = {"User-Agent", "Referer", "Content-Type", "adminId"};
        for (String header : headers) {
            String value = request.getHeader(header);
            if (value != null) {
                accessInfo.headers.put(header, value);
            }
        }

        accessInfo.parameters.putAll(request.getParameterMap());
        // LinkedList is not thread-safe, so the trim and the append share one lock. The >= test
        // keeps this list at no more than storage entries.
        synchronized (accessQueue) {
            if (accessQueue.size() >= monitorProperties.getStorage()) {
                accessQueue.removeFirst();
            }
            accessQueue.addLast(accessInfo);
        }
    }

    public LinkedList<AccessInfo> getAccessQueue() {
        synchronized (accessQueue) {
            // The copy is taken under the same lock, so callers can iterate it while writers keep
            // running.
            return new LinkedList<>(accessQueue);
        }
    }

    /**
     * sql注入检测
     */
    public boolean sqlInject(HttpServletRequest request) {
        String requestPath = request.getRequestURI();
        // Words such as "or" match case-insensitively as whole words, so "red or blue" counts as a
        // hit. A hit in the path returns true without banning the IP.
        if (SQL_INJECTION_PATTERN.matcher(requestPath).find()) {
            return true;
        }
        Map<String, String[]> parameterMap = request.getParameterMap();
        for (String[] params : parameterMap.values()) {
            for (String param : params) {
                // Only the first matching value is kept for each IP, replacing any earlier one,
                // and the ban stores no date.
                if (param != null && SQL_INJECTION_PATTERN.matcher(param).find()) {
                    String ipAddr = IpAddrUtils.getIpAddr(request);
                    sqlMap.put(ipAddr, param);
                    banMap.put(ipAddr, null, monitorProperties.getRefuse());
                    return true;
                }
            }
        }
        return false;
    }

    private boolean record(RequestInfo requestInfo) {
        // A banned IP returns before the count, so its ban is not renewed while it lasts.
        if (banMap.containsKey(requestInfo.getIpAddr())) {
            return false;
        }
        // The count spans the whole queue, meaning the last storage+1 requests from every IP, not
        // a time window.
        String jsonString = JSON.toJSONString(queue);
        // Splitting on the quoted IP gives one more piece than its occurrences in the JSON, and an
        // IP that it is a prefix of doesn't count. With limit 10, the 10th queued occurrence
        // yields 11 pieces and triggers the ban.
        String[] result = jsonString.split(Pattern.quote(JSON.toJSONString(requestInfo.getIpAddr())));
        if (result.length > monitorProperties.getLimit()) {
            // The refuse time is in milliseconds, as the mail shows; 600000 reads as 600 seconds.
            banMap.put(requestInfo.getIpAddr(), requestInfo.getDate(), monitorProperties.getRefuse());
            // The mail goes out only when an address is configured; the ban applies either way.
            if (monitorProperties.getEmail() != null) {
                mailExecutor.sendMail(monitorProperties.getEmail(), "检测到异常访问", "IP地址：" + requestInfo.getIpAddr()
                        + "，时间：" + requestInfo.getDate() + "，请求次数：" + result.length + "，已封禁" + monitorProperties.getRefuse() / 1000 + "秒");
            }
            return false;
        }
        return true;
    }

    private String format() {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        int hour = gregorianCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = gregorianCalendar.get(Calendar.MINUTE);
        return hour + ":" + minute;
    }

    /**
     * Unlike getAccessQueue, this hands out the live queue itself.
     */
    public ConcurrentLinkedQueue<RequestInfo> getQueue() {
        return queue;
    }

    public Map<String, String> getSqlMap() {
        return sqlMap;
    }
}
