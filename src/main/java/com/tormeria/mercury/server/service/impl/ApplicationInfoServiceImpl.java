/*
 * Keeps three stores in step: database rows read through ApplicationInfoMapper, the in-memory
 * ApplicationInfoMap keyed by app code, and gateway routes held by CustomerRouteHandler. Each
 * write goes to the database first, then the map is rebuilt from a fresh full query. Where routes
 * may change, the routes are reloaded after the map, so loadRouteConfig sees current entries. save
 * adds one route directly, delete removes one only when no entries remain for its code, and
 * updates and status changes reload every route.
 */
package com.tormeria.mercury.server.service.impl;

import com.tormeria.mercury.server.common.ApplicationInfoMap;
import com.tormeria.mercury.server.common.MercuryConstant;
import com.tormeria.mercury.server.handler.CustomerRouteHandler;
import com.tormeria.mercury.server.mapper.ApplicationInfoMapper;
import com.tormeria.mercury.server.model.ApplicationInfoEntity;
import com.tormeria.mercury.server.model.PageResult;
import com.tormeria.mercury.server.service.ApplicationInfoService;
import com.tormeria.mercury.server.vo.BaseReqVo;
import com.tormeria.mercury.server.vo.LoginReqVo;
import com.tormeria.mercury.server.vo.LoginResVo;
import com.tormeria.mercury.server.vo.SaveAppInfoRequestVo;
import com.tormeria.mercury.server.vo.SearchAppInfoParamVo;
import com.tormeria.mercury.server.vo.UpdateAppInfoRequestVo;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ApplicationInfoServiceImpl implements ApplicationInfoService {

    private static final Logger log = LoggerFactory.getLogger(ApplicationInfoServiceImpl.class);

    @Autowired
    private ApplicationInfoMapper applicationInfoMapper;

    @Autowired
    private ApplicationInfoMap applicationInfoMap;

    @Autowired
    private CustomerRouteHandler customerRouteHandler;

    /**
     * Raw RedisTemplate, used here only to store the login token.
     */
    @Autowired
    private RedisTemplate redisTemplate;

    /**
     * 管理员账号和密码, 取自配置 mercury.admin
     */
    @Value("${mercury.admin.user-name}")
    private String adminUserName;

    @Value("${mercury.admin.password}")
    private String adminPassword;

    @Override
    public List<ApplicationInfoEntity> getAllApplicationServerInfoEntityList() {
        return applicationInfoMapper.selectAllApplicationServerInfoList();
    }

    @Override
    public PageResult<List<ApplicationInfoEntity>> getPageApplicationServerInfoList(SearchAppInfoParamVo searchAppInfoParamVo) {
        PageResult<List<ApplicationInfoEntity>> pageResult = new PageResult<>();
        // PageHelper applies the page to the next query on this thread only, so startPage must
        // stay immediately before the mapper call.
        PageHelper.startPage(searchAppInfoParamVo.getPageNum(), searchAppInfoParamVo.getPageSize());
        Page<ApplicationInfoEntity> page = applicationInfoMapper.selectPageApplicationServerInfoList(searchAppInfoParamVo);
        // getResult holds only the requested page, while getTotal counts all matching rows across
        // pages.
        pageResult.setPageData(page.getResult());
        pageResult.setTotal(page.getTotal());
        return pageResult;
    }

    @Override
    public void save(SaveAppInfoRequestVo saveAppInfoRequestVo) {
        ApplicationInfoEntity applicationServerInfoEntity = new ApplicationInfoEntity();
        // The defaults are set before copyProperties, so if the request type has a property with
        // the same name, its value, even null, overwrites them.
        applicationServerInfoEntity.setStatus(MercuryConstant.NORMAL_STATUS);
        // viewId is the current time in epoch milliseconds, as a string.
        applicationServerInfoEntity.setViewId(String.valueOf(System.currentTimeMillis()));
        BeanUtils.copyProperties(saveAppInfoRequestVo, applicationServerInfoEntity);
        // The insert happens first. Then saveRoute adds a single route and refreshApplicationMap
        // rebuilds the map, without reloading the other routes.
        applicationInfoMapper.insertSelective(applicationServerInfoEntity);
        // 新增路由信息
        customerRouteHandler.saveRoute(applicationServerInfoEntity);

        // 更新应用信息
        refreshApplicationMap();
    }

    @Override
    public void delete(Long id) {
        // The row is read before deletion because its app code and name are needed afterwards to
        // find and remove its route.
        ApplicationInfoEntity applicationInfoEntity = applicationInfoMapper.selectByPrimaryKey(id);
        applicationInfoMapper.deleteById(id);
        // 更新应用信息
        refreshApplicationMap();
        // This is checked after refreshApplicationMap, so the deleted row is already gone from the
        // map; the route is removed only when the map holds no entries for this code.
        List<ApplicationInfoEntity> applicationInfoEntityList = applicationInfoMap.get(applicationInfoEntity.getAppCode());
        if (CollectionUtils.isEmpty(applicationInfoEntityList)) {
            // 移除路由信息
            customerRouteHandler.deleteRoute(applicationInfoEntity.getApplicationName() + ":" +
                    applicationInfoEntity.getAppCode());
        }
    }

    @Override
    public void updateById(UpdateAppInfoRequestVo updateAppInfoRequestVo) {
        ApplicationInfoEntity applicationServerInfoEntity = new ApplicationInfoEntity();
        // updateTime is set first, so a property with the same name on the request overwrites it.
        applicationServerInfoEntity.setUpdateTime(new Date());
        BeanUtils.copyProperties(updateAppInfoRequestVo, applicationServerInfoEntity);
        // After the update, refresh rebuilds the map and reloads all routes, since a changed name
        // or code changes route ids and paths.
        applicationInfoMapper.updateByPrimaryKeySelective(applicationServerInfoEntity);
        // 更新应用信息
        this.refresh();
    }

    @Override
    public ApplicationInfoEntity getById(Long id) {
        return applicationInfoMapper.selectByPrimaryKey(id);
    }

    @Override
    public List<String> getAllAppCode() {
        return applicationInfoMapper.getAllAppCode();
    }

    @Override
    public void updateStatusById(Long id, Integer status) {
        applicationInfoMapper.updateStatusById(id, status);
        // 更新应用信息
        this.refresh();
    }

    @Override
    public LoginResVo login(LoginReqVo loginReqVo) throws Exception{
        // Only the user name and password pair set under mercury.admin is accepted. Anything else,
        // including null fields, falls through to the exception.
        if (Objects.equals(adminUserName,loginReqVo.getUserName()) && Objects.equals(adminPassword,loginReqVo.getPassword())) {
            String token = UUID.randomUUID().toString();
            LoginResVo loginResVo = new LoginResVo();
            loginResVo.setToken(token);
            loginResVo.setUserName(adminUserName);
            // The token is stored under the user name, which LoginFilter reads from the id header,
            // with a four hour expiry, so each login replaces the previous token and resets the timer.
            redisTemplate.opsForValue().set(loginResVo.getUserName(), token, 4, TimeUnit.HOURS);
            return loginResVo;
        }
        throw new Exception("用户名或者密码错误");
    }

    @Override
    public void upOrDownService(BaseReqVo baseReqVo) {
        ApplicationInfoEntity applicationInfoEntity = this.getById(baseReqVo.getId());
        // Only a normal status switches to down; any other status, including down, switches to
        // normal. refresh then rebuilds the map and routes.
        if (applicationInfoEntity.getStatus().intValue() == MercuryConstant.NORMAL_STATUS.intValue()) {
            applicationInfoMapper.updateStatusById(baseReqVo.getId(), MercuryConstant.DOWN_STATUS);
        } else {
            applicationInfoMapper.updateStatusById(baseReqVo.getId(), MercuryConstant.NORMAL_STATUS);
        }
        // 更新应用信息
        this.refresh();
    }

    @Override
    public void checkHealth() {
        // Runs a real query and discards the result, so a database failure reaches the caller as
        // an exception.
        applicationInfoMapper.getAllAppCode();
    }

    @Override
    public void initAppServerMap() {
        log.info("start to init app server list map");
        List<ApplicationInfoEntity> applicationServerInfoEntityList =
                applicationInfoMapper.selectAllApplicationServerInfoList();
        log.info("app server list: " + applicationServerInfoEntityList.toString());
        // An empty table returns early and leaves the map unchanged rather than clearing it.
        if (CollectionUtils.isEmpty(applicationServerInfoEntityList)) {
            return;
        }
        // groupingBy keeps the database order within each app code's list, and a null app code
        // makes it throw NullPointerException.
        Map<String, List<ApplicationInfoEntity>> map = applicationServerInfoEntityList.stream().collect(Collectors.groupingBy(ApplicationInfoEntity::getAppCode));
        if (applicationInfoMap == null) {
            log.info("applicationInfoMap is null");
            applicationInfoMap = new ApplicationInfoMap();
        }
        // This only puts entries, so codes already in the map but missing from the database stay;
        // refreshApplicationMap is what removes them.
        map.forEach((appCode, applicationServerInfoList) -> {
            applicationInfoMap.put(appCode, applicationServerInfoList);
        });
    }

    @Override
    public void refresh() {
        // The map is rebuilt before the routes because loadRouteConfig reads
        // applicationInfoMap.getList(); reversing the order would build routes from stale entries.
        refreshApplicationMap();
        customerRouteHandler.loadRouteConfig();
    }

    /**
     * 更新应用信息
     */
    private void refreshApplicationMap() {
        List<ApplicationInfoEntity> applicationServerInfoEntityList =
                applicationInfoMapper.selectAllApplicationServerInfoList();
        // Unlike initAppServerMap, an empty table clears the map, so no stale codes remain.
        if (CollectionUtils.isEmpty(applicationServerInfoEntityList)) {
            applicationInfoMap.clear();
            return;
        }

        Map<String, List<ApplicationInfoEntity>> map = applicationServerInfoEntityList.stream().collect(Collectors.groupingBy(ApplicationInfoEntity::getAppCode));

        // Puts run before removal. Example: the map holds codes a and b and the database now has b
        // and c; lists for b and c are put, then a is removed.
        map.forEach((appCode, applicationServerInfoList) -> {
            applicationInfoMap.put(appCode, applicationServerInfoList);
        });

        removeInvalidAppCode(map);
    }

    /**
     * 移除map中失效的应用编码
     */
    private void removeInvalidAppCode(Map<String, List<ApplicationInfoEntity>> map) {
        // step 1: find the key which need to be removed
        Set<String> invalidAppCodeSet = applicationInfoMap.keySet().stream()
                .filter(key -> !map.containsKey(key))
                .collect(Collectors.toSet());

        // step 2: remove the key identified above from map
        invalidAppCodeSet.forEach(key -> {
            // Keys are collected into a separate set first, so the map is not changed while its
            // key set is being streamed.
            applicationInfoMap.del(key);
        });
        log.info("fetch app code after refreshing ->{}", applicationInfoMap.keySet().toString());
    }
}
