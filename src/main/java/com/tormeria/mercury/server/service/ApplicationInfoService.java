/*
 * Service contract for managing application entries and keeping the in-memory app code map and
 * gateway routes in step with the database. Callers create, update, delete, page and toggle
 * entries. refresh and initAppServerMap rebuild the map from stored rows. login issues an admin
 * token, and checkHealth probes the database.
 */
package com.tormeria.mercury.server.service;

import com.tormeria.mercury.server.model.ApplicationInfoEntity;
import com.tormeria.mercury.server.model.PageResult;
import com.tormeria.mercury.server.vo.BaseReqVo;
import com.tormeria.mercury.server.vo.LoginReqVo;
import com.tormeria.mercury.server.vo.LoginResVo;
import com.tormeria.mercury.server.vo.SaveAppInfoRequestVo;
import com.tormeria.mercury.server.vo.SearchAppInfoParamVo;
import com.tormeria.mercury.server.vo.UpdateAppInfoRequestVo;

import java.util.List;

/**
 * 应用服务接口
 */
public interface ApplicationInfoService {
    /**
     * 查询所有的应用服务列表信息
     *
     * @return 应用服务列表信息
     */
    List<ApplicationInfoEntity> getAllApplicationServerInfoEntityList();

    /**
     * 刷新映射信息
     */
    void refresh();

    void initAppServerMap();

    PageResult<List<ApplicationInfoEntity>> getPageApplicationServerInfoList(SearchAppInfoParamVo searchAppInfoParamVo);

    void save(SaveAppInfoRequestVo saveAppInfoRequestVo);

    void delete(Long id);

    void updateById(UpdateAppInfoRequestVo updateAppInfoRequestVo);

    ApplicationInfoEntity getById(Long id);

    List<String> getAllAppCode();

    void updateStatusById(Long id, Integer status);

    LoginResVo login(LoginReqVo loginReqVo) throws Exception;

    /**
     * Toggles an entry between the normal and down status.
     */
    void upOrDownService(BaseReqVo baseReqVo);

    void checkHealth();
}
