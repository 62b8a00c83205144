/*
 * Keeps an in-memory registry of application entries grouped by app code, held in a static
 * ConcurrentHashMap so every instance shares one map. Once the bean is built, it asks
 * ApplicationInfoService to fill the map. Callers can then read a flat list of all entries, read
 * one code's list, or replace a code's list. They can also drop a whole code, or only the entries
 * with a given view id. put never stores an empty list, and removing by view id drops the code
 * once its list is empty.
 */
package com.tormeria.mercury.server.common;

import com.tormeria.mercury.server.model.ApplicationInfoEntity;
import com.tormeria.mercury.server.service.ApplicationInfoService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class ApplicationInfoMap {

    private static final Logger log = LoggerFactory.getLogger(ApplicationInfoMap.class);

    @Autowired
    private ApplicationInfoService applicationInfoService;

    // 第一个参数：应用的标识id, 比如 EHOS_DEPT
    // 第二个参数：应用提供的服务信息
    private static Map<String, List<ApplicationInfoEntity>> appServerListMap = new ConcurrentHashMap<>();

    /**
     * Copies every code's list into one new ArrayList, so adding to or removing from the result
     * leaves the map unchanged, though its elements are the stored entities themselves.
     */
    public List<ApplicationInfoEntity> getList() {
        List<ApplicationInfoEntity> list = new ArrayList<>();
        if(!CollectionUtils.isEmpty(appServerListMap)){
            appServerListMap.values().stream().forEach(applicationInfoEntityList -> {
                list.addAll(applicationInfoEntityList);
            });
        }
        return list;
    }

    /**
     * Returns the stored list itself, not a copy, or null when the code has no entry.
     */
    public List<ApplicationInfoEntity> get(String appCode) {
        List<ApplicationInfoEntity> applicationServerInfoEntityList = appServerListMap.get(appCode);
        log.info("Fetch application server info: appCode ->{}", appCode);
        return applicationServerInfoEntityList;
    }

    /**
     * A code that is not present is only logged.
     */
    public void del(String appCode) {
        log.info("delete application server info: appCode ->{}", appCode);
        if(appServerListMap.containsKey(appCode)){
            appServerListMap.remove(appCode);
        }
    }

    public Set<String> keySet(){
        return appServerListMap.keySet();
    }

    public boolean containsKey(Object key){
        return appServerListMap.containsKey(key);
    }

    public void clear(){
        appServerListMap.clear();
    }

    /**
     * Works on a filtered copy and swaps it in, rather than changing the stored list in place;
     * e.g. view ids [A, B] with viewId B leaves [A] under the code, and [B] alone removes the
     * code.
     */
    public void del(String appCode, String viewId) {
        log.info("del application server param: appCode->{}, viewId->{}", appCode, viewId);
        List<ApplicationInfoEntity> applicationServerInfoEntityList = appServerListMap.get(appCode);
        if (CollectionUtils.isEmpty(applicationServerInfoEntityList)) {
            log.info("No application info");
            return;
        }
        applicationServerInfoEntityList = applicationServerInfoEntityList
                .stream()
                .filter(applicationServerInfoEntity -> !applicationServerInfoEntity.getViewId().equals(viewId))
                .collect(Collectors.toList());
        // When every entry was filtered out, the app code itself is removed, so removing an app's
        // last view id drops the app.
        if (applicationServerInfoEntityList.isEmpty()) {
            appServerListMap.remove(appCode);
            return;
        }
        appServerListMap.put(appCode, applicationServerInfoEntityList);
    }

    /**
     * Ignores null or empty lists so no code ever maps to an empty value; otherwise it replaces
     * whatever list was already stored under the code.
     */
    public synchronized void put(String appCode, List<ApplicationInfoEntity> nodeApplicationServerInfoEntityList) {
        if (nodeApplicationServerInfoEntityList == null || nodeApplicationServerInfoEntityList.isEmpty()) {
            return;
        }
        appServerListMap.put(appCode, nodeApplicationServerInfoEntityList);
    }

    /**
     * Runs after injection, so the service field is set before the map is filled.
     */
    @PostConstruct
    private void initAppServerListMap() {
        applicationInfoService.initAppServerMap();
    }

}
