/*
 * MyBatis mapper for SystemParamConfigEntity records, declaring lookup, insert, update and delete
 * by primary key, plus a read of every system configuration row.
 */
package com.tormeria.mercury.server.dao;

import com.tormeria.mercury.server.model.SystemParamConfigEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
* 系统配置 dao层
*
*/
@Mapper
public interface SystemParamConfigMapper {

    /**
     * Each int-returning statement gives the number of rows MyBatis reports as affected.
     */
    int deleteByPrimaryKey(Long id);

    int insert(SystemParamConfigEntity record);

    int insertSelective(SystemParamConfigEntity record);

    SystemParamConfigEntity selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(SystemParamConfigEntity record);

    int updateByPrimaryKey(SystemParamConfigEntity record);

    /***
     * 查询所有系统配置
     * @return
     */
    List<SystemParamConfigEntity> selectAll();
}
