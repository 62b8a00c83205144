/*
 * Copies system parameter rows from the database into Redis as plain string key and value pairs,
 * which serve as rate limiter settings. It runs once when the bean is created, through the
 * PostConstruct hook, and again whenever updateRateLimiterInfo is called.
 */
package com.tormeria.mercury.server.service.impl;

import com.tormeria.mercury.server.dao.SystemParamConfigMapper;
import com.tormeria.mercury.server.model.SystemParamConfigEntity;
import com.tormeria.mercury.server.service.SystemInfoService;

import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 系统信息服务
 */
@Service
public class SystemInfoServiceImpl implements SystemInfoService {

    private static final Logger log = LoggerFactory.getLogger(SystemInfoServiceImpl.class);

    @Autowired
    private SystemParamConfigMapper systemParamConfigMapper;

    @Autowired
    private RedisTemplate redisTemplate;

    @PostConstruct
    public void initSystemParam() {
        // Runs during bean initialisation, so if the query or a Redis write throws here, creating
        // this bean fails.
        this.updateRateLimiterInfo();
    }

    /**
     * 读取数据库中的配置，并根据key value生成配置注入到redis中
     */
    @Override
    public void updateRateLimiterInfo() {
        List<SystemParamConfigEntity> systemParamConfigEntityList = systemParamConfigMapper.selectAll();
        log.info("systemParamConfigEntityList->{}", systemParamConfigEntityList.toString());
        // Each row overwrites the Redis key of the same name with no expiry. Keys whose rows were
        // deleted are left as they are, and an empty table writes nothing.
        if (!CollectionUtils.isEmpty(systemParamConfigEntityList)) {
            systemParamConfigEntityList.stream().forEach(systemParamConfigEntity -> {
                redisTemplate.opsForValue().set(systemParamConfigEntity.getParamKey(), systemParamConfigEntity.getParamValue());
            });
        }
    }
}
