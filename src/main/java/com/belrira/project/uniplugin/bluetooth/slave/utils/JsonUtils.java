package com.belrira.project.uniplugin.bluetooth.slave.utils;

import com.alibaba.fastjson.JSON;

/**
 * Model objects for JS: fastjson turns a model into a Map of its properties, a list into a list
 * of such maps.
 */
public class JsonUtils {
    public static Object modelOrList2Map(Object object) {
        // Returns fastjson's JSONObject or JSONArray, which are a Map and a List.
        return JSON.toJSON(object);
    }
}
