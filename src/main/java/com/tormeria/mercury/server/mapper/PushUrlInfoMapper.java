/*
 * MyBatis mapper that reads one push URL record by its request path, the path without the app code.
 */
package com.tormeria.mercury.server.mapper;

import com.tormeria.mercury.server.model.PushUrlInfoEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 推送地址信息
 */
@Mapper
public interface PushUrlInfoMapper {

    PushUrlInfoEntity selectCloudUrl(String requestUrl);
}
