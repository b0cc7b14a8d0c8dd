/*
 * Mutable snapshot of one HTTP request: the request line, client and server endpoints, headers and
 * parameters. Both maps start empty so callers can fill them directly.
 */
package cn.obdevik.monitor.vo;

import java.util.HashMap;
import java.util.Map;

/**
 * 访问记录
 *
 */
public class AccessInfo {

    public long timestamp;
    public String method;
    public String requestURL;
    public String queryString;
    public String protocol;
    public String remoteAddr;
    public String remoteHost;
    public int remotePort;
    public String serverName;
    public int serverPort;
    public Map<String, String> headers = new HashMap<>();
    public Map<String, String[]> parameters = new HashMap<>();

}
