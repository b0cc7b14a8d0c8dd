/*
 * Finds the client IP by checking proxy headers in a fixed order and falls back to the socket's
 * remote address.
 */
package cn.obdevik.ip.util;

import javax.servlet.http.HttpServletRequest;

/**
 * IP地址工具类
 *
 */
public class IpAddrUtils {

    private static final String[] HEADERS = {"X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP", "X-Real-IP"};

    /**
     * 获取客户端IP，代理头优先
     */
    public static String getIpAddr(HttpServletRequest request) {
        for (String header : HEADERS) {
            String ip = request.getHeader(header);
            // Empty values and "unknown" in any letter case are skipped. A value "a, b" yields
            // "a".
            if (ip != null && !ip.isEmpty() && !"unknown".equalsIgnoreCase(ip)) {
                return ip.split(",")[0].trim();
            }
        }
        return request.getRemoteAddr();
    }

}
