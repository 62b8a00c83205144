package com.tormeria.mercury.server.mapper;

import com.tormeria.mercury.server.model.PushConfigEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 推送配置
 */
@Mapper
public interface PushConfigMapper {
    /**
     * 根据应用编码查询推送配置
     */
    PushConfigEntity selectOne(String appCode);
}
