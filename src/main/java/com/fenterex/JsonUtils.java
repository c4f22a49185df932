/*
 * Serializes by reflection over the declared instance fields up the class chain, recursing into
 * maps and collections. It deserializes each array element into a new instance built with the
 * no-argument constructor, coercing values to the field's primitive or wrapper type.
 */
package com.fenterex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Turns plain objects into JSON by their fields, and JSON arrays back into lists of objects. Null
 * fields are left out.
 */
public final class JsonUtils {

    /**
     * Returns String.valueOf of the converted value, so a bare string passes through without
     * quotes: toJson("a") gives a, and toJson(null) gives the text null.
     */
    public static String toJson(Object object) {
        try {
            return String.valueOf(toJsonValue(object));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Each array element must be a JSON object, and the class must declare a no-argument
     * constructor; otherwise an exception escapes.
     */
    public static <T> List<T> fromJson(String json, Class<T> clazz) throws Exception {
        JSONArray array = new JSONArray(json);
        List<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJsonObject(array.getJSONObject(i), clazz));
        }
        return list;
    }

    private static Object toJsonValue(Object value) throws JSONException {
        // Null is returned as is. JSONObject.put drops the key for a null value, which is how null
        // fields disappear, while a null inside a collection stays as a null array entry.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
            }
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        JSONObject object = new JSONObject();
        // Walks from the runtime class upward, so the has check below lets a subclass field win
        // over a superclass field of the same name.
        for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (skip(field) || object.has(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    object.put(field.getName(), toJsonValue(field.get(value)));
                } catch (IllegalAccessException e) {
                    throw new JSONException(e.toString());
                }
            }
        }
        return object;
    }

    private static <T> T fromJsonObject(JSONObject json, Class<T> clazz) throws Exception {
        Constructor<T> constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        T instance = constructor.newInstance();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // isNull is true both for a missing key and for a JSON null, so such fields keep
                // the value the constructor gave them.
                if (skip(field) || json.isNull(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                field.set(instance, convert(json.get(field.getName()), field.getType()));
            }
        }
        return instance;
    }

    /**
     * Strings are parsed and numbers narrowed: 12.7 or "12" into an int field gives 12. Any other
     * field type gets the raw JSON value, which field.set accepts only if the type fits.
     */
    private static Object convert(Object value, Class<?> type) {
        if (type == String.class) {
            return String.valueOf(value);
        }
        if (type == int.class || type == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
        }
        if (type == long.class || type == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
        }
        if (type == float.class || type == Float.class) {
            return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString());
        }
        if (type == double.class || type == Double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
        }
        if (type == boolean.class || type == Boolean.class) {
            // parseBoolean is true only for the text true in any case, so a JSON 1 becomes false.
            return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
        }
        return value;
    }

    /**
     * Synthetic fields, such as an inner class's reference to its outer instance, are skipped
     * along with static and transient ones.
     */
    private static boolean skip(Field field) {
        int modifiers = field.getModifiers();
        return Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic();
    }
}
