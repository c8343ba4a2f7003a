/*
 * Wraps one shared Gson instance that converts objects to and from JSON text. toJson turns null
 * into the JSON literal null. fromJson returns an Object the caller must cast, or null when the
 * text is malformed.
 */
package com.talsavel.calm.util;

import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

public class JsonUtil {
    private static Gson gson = new Gson();

    public static String toJson(Object object) {
        if (object == null) {
            return gson.toJson(JsonNull.INSTANCE);
        }
        try {
            return gson.toJson(object);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;

    }

    public static <T> Object fromJson(String json, Class<T> clazz) {
        try {
            return gson.fromJson(json, (Type) clazz);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }
}
