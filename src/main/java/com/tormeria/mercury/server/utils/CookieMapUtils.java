/*
 * Keeps one static, synchronized map of string ids to string values, so every caller shares the
 * same entries until clear empties them; get returns null for an unknown id.
 */
package com.tormeria.mercury.server.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 缓存工具类
 */
public class CookieMapUtils {

    /**
     * 缓存map
     */
    private static Map<String, String> MAP = Collections.synchronizedMap(new HashMap<>(16));

    /**
     * 缓存cookie
     */
    public static void put(String id, String value) {
        MAP.put(id, value);
    }

    /**
     * 获取cookie
     */
    public static String get(String id) {
        return MAP.get(id);
    }

    /**
     * 获取缓存cookie的副本
     */
    public static Map<String, String> getMap() {
        // Builds a separate HashMap snapshot, so changes to the returned map leave the shared
        // cache unchanged.
        Map<String, String> cookieMap = new HashMap<>(16);
        if (!MAP.isEmpty()) {
            MAP.forEach((key, val) -> {
                cookieMap.put(key, val);
            });
        }
        return cookieMap;
    }

    /**
     * 清除缓存
     */
    public static void clear() {
        MAP.clear();
    }

}
