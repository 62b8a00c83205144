/*
 * MyBatis mapper for application entries. It lists all entries or a page of them, and reads,
 * inserts, updates or deletes single rows. It also changes an entry's status and returns every app
 * code.
 */
package com.tormeria.mercury.server.mapper;

import com.tormeria.mercury.server.model.ApplicationInfoEntity;
import com.tormeria.mercury.server.vo.SearchAppInfoParamVo;
import com.github.pagehelper.Page;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 应用服务信息
 */
@Mapper
public interface ApplicationInfoMapper {
    /**
     * 查询所有的应用服务列表信息
     *
     * @return 应用服务列表信息
     */
    List<ApplicationInfoEntity> selectAllApplicationServerInfoList();

    /**
     * Meant to run right after PageHelper.startPage, which turns the returned Page into one page
     * plus a total count.
     */
    Page<ApplicationInfoEntity> selectPageApplicationServerInfoList(SearchAppInfoParamVo searchAppInfoVo);

    void insertSelective(ApplicationInfoEntity applicationServerInfoEntity);

    void updateByPrimaryKeySelective(ApplicationInfoEntity applicationServerInfoEntity);

    void deleteById(Long id);

    void updateStatusById(@Param("id") Long id, @Param("status") Integer status);

    ApplicationInfoEntity selectByPrimaryKey(Long id);

    List<String> getAllAppCode();
}
