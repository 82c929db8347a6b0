// Stand-in for the Realtime Database reference: a path in the stand-in FirebaseDatabase's tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    public DatabaseReference child(String childPath) {
        List<String> childKeys = new ArrayList<>(path);
        // Keys are not checked here; the Firebase client throws on a key with '.', '#', '$', '['
        // or ']'.
        for (String key : childPath.split("/")) {
            if (!key.isEmpty()) {
                childKeys.add(key);
            }
        }
        return new DatabaseReference(database, childKeys);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference push() {
        // Push keys here are a dash and 19 digits, unlike Firebase's 20-character keys.
        return child(FirebaseDatabase.pushKey());
    }

    public Task<Void> setValue(Object value) {
        // The write and its listener events finish before this returns; the Firebase client writes
        // asynchronously and completes the task later.
        database.write(path, toStored(value));
        return Task.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /**
     * Numbers become Long when whole and Double otherwise, lists become maps keyed by index,
     * records become maps of their public fields, ServerValue.TIMESTAMP becomes the time in ms;
     * null and empty values are not stored.
     */
    private static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Float || value instanceof Double) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) && !Double.isInfinite(number) ? (Object) (long) number : (Object) number;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (ServerValue.TIMESTAMP.equals(value)) {
            return System.currentTimeMillis();
        }
        Map<String, Object> stored = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                putStored(stored, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value instanceof Collection) {
            int index = 0;
            for (Object element : (Collection<?>) value) {
                putStored(stored, "" + index++, element);
            }
        } else {
            try {
                for (Field field : value.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        putStored(stored, field.getName(), field.get(value));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return stored.isEmpty() ? null : stored;
    }

    private static void putStored(Map<String, Object> stored, String key, Object value) {
        Object converted = toStored(value);
        if (converted != null) {
            stored.put(key, converted);
        }
    }
}
