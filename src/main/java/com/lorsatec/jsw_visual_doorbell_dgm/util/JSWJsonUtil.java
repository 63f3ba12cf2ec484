/*
 * Recursively converts org.json trees into plain Java collections. parseJSONObject walks the keys
 * and parseValue handles each value, recursing into nested objects and arrays.
 */
package com.lorsatec.jsw_visual_doorbell_dgm.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON 转 Map: objects become HashMaps and arrays Lists, numbers, booleans and strings keep their
 * JSON types (Integer where the number fits), JSON null becomes null.
 */
public class JSWJsonUtil {

    /**
     * Key order follows HashMap, not the JSON text; a JSONException from reading a value
     * propagates out.
     */
    public static Map parseJSONObject(JSONObject jsonObject) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, parseValue(jsonObject.get(key)));
        }
        return map;
    }

    private static Object parseValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return parseJSONObject((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(parseValue(array.get(i)));
            }
            return list;
        }
        // JSON null becomes a map entry or list element holding null, so the key stays present.
        if (value == JSONObject.NULL) {
            return null;
        }
        // A Long within int range is narrowed: 42L becomes Integer 42, while 3000000000L stays a
        // Long. Doubles and other values pass through unchanged.
        if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
            return ((Long) value).intValue();
        }
        return value;
    }
}
