/*
 * Name and count pair, such as a day and its log-row count.
 */
package cn.obdevik.monitor.vo;

import lombok.Data;

/**
 * 统计项
 *
 */
@Data
public class Entity {

    private String name;

    private Long value;

}
