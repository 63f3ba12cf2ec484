package com.jalvivia.linaction.utils;

import com.google.gson.Gson;

/**
 * One shared Gson for JSON to and from objects.
 */
public class GsonUtils {
    private static final Gson mGson = new Gson();

    public static Gson getGson() {
        return mGson;
    }

    public static String toJson(Object object) {
        return mGson.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return mGson.fromJson(json, clazz);
    }
}
