// Stand-in for the Realtime Database snapshot: a stored value of the stand-in FirebaseDatabase,
// read back into the types that the callers ask for.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    /**
     * Children always come in key order here, since the snapshot keeps no query; a snapshot from
     * an ordered Firebase query lists them in the query's order.
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            List<String> keys = new ArrayList<>(((Map<String, Object>) value).keySet());
            keys.sort(Query.KEY_ORDER);
            for (String childKey : keys) {
                children.add(new DataSnapshot(childKey, ((Map<?, ?>) value).get(childKey)));
            }
        }
        return children;
    }

    public <T> T getValue(Class<T> valueType) {
        return (T) convert(value, valueType);
    }

    /** A branch whose keys are indexes, at least half of them used, reads as a list. */
    private static Object plain(Object stored) {
        if (!(stored instanceof Map)) {
            return stored;
        }
        Map<String, Object> map = (Map<String, Object>) stored;
        int maxIndex = -1;
        for (String mapKey : map.keySet()) {
            if (!mapKey.matches("0|[1-9][0-9]{0,8}")) {
                maxIndex = Integer.MAX_VALUE;
                break;
            }
            maxIndex = Math.max(maxIndex, Integer.parseInt(mapKey));
        }
        if (maxIndex < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= maxIndex; i++) {
                list.add(plain(map.get("" + i)));
            }
            return list;
        }
        Map<String, Object> plainMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            plainMap.put(entry.getKey(), plain(entry.getValue()));
        }
        return plainMap;
    }

    /** Numbers take the asked type; lists, maps and records take their element and field types. */
    private static Object convert(Object stored, Type type) {
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        Type[] arguments = type instanceof ParameterizedType
                ? ((ParameterizedType) type).getActualTypeArguments() : new Type[]{Object.class, Object.class};
        if (stored == null || raw == Object.class) {
            return plain(stored);
        }
        if (raw == String.class || raw == Boolean.class || raw == boolean.class) {
            return raw.cast(stored);
        }
        if (raw == Integer.class || raw == int.class) {
            // A stored number outside the int range is cut down silently here, where the Firebase
            // mapper throws a DatabaseException.
            return ((Number) stored).intValue();
        }
        if (raw == Long.class || raw == long.class) {
            return ((Number) stored).longValue();
        }
        if (raw == Double.class || raw == double.class) {
            return ((Number) stored).doubleValue();
        }
        if (raw == Float.class || raw == float.class) {
            return ((Number) stored).floatValue();
        }
        if (List.class.isAssignableFrom(raw)) {
            Object items = plain(stored);
            List<Object> list = new ArrayList<>();
            for (Object item : items instanceof List ? (List<?>) items : ((Map<?, ?>) items).values()) {
                list.add(convert(item, arguments[0]));
            }
            return list;
        }
        Map<String, Object> map = (Map<String, Object>) stored;
        if (Map.class.isAssignableFrom(raw)) {
            Map<String, Object> converted = new HashMap<>();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                converted.put(entry.getKey(), convert(entry.getValue(), arguments[arguments.length - 1]));
            }
            return converted;
        }
        try {
            Constructor<?> constructor = raw.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object record = constructor.newInstance();
            // Only public fields are filled here; the Firebase mapper also fills properties
            // through public setters.
            for (Field field : raw.getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && map.containsKey(field.getName())) {
                    field.setAccessible(true);
                    field.set(record, convert(map.get(field.getName()), field.getGenericType()));
                }
            }
            return record;
        } catch (ReflectiveOperationException e) {
            // Failures come out as IllegalArgumentException here, not the Firebase
            // DatabaseException.
            throw new IllegalArgumentException("Cannot read " + raw.getName(), e);
        }
    }
}
