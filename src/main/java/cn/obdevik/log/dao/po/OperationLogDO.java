/*
 * Row object for one recorded operation: who did it, from which IP and when.
 */
package cn.obdevik.log.dao.po;

import java.util.Date;

import lombok.Data;

/**
 * 操作记录
 *
 */
@Data
public class OperationLogDO {

    private Long id;

    private Long adminId;

    private String operation;

    private String ip;

    private Date createTime;

}
