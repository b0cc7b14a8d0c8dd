/*
 * Pairs a client IP with a date string for one recorded request.
 */
package cn.obdevik.monitor.vo;

import lombok.Data;

/**
 * 请求记录
 *
 */
@Data
public class RequestInfo {

    private String ipAddr;

    private String date;

}
