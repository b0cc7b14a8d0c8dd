package cn.obdevik.monitor.dao;

import cn.obdevik.log.dao.po.OperationLogDO;
import cn.obdevik.monitor.vo.Entity;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * 操作记录Dao层
 *
 */
@Repository
public interface MonitorDao {


    /**
     * 查询日志记录
     *
     * @return List
     */
    List<Entity> queryLog();

    /**
     * 查询操作记录
     *
     * @return List
     */
    List<OperationLogDO> queryOperation();

}
