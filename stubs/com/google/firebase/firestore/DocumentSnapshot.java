// Stand-in for the Cloud Firestore document snapshot: the fields of one document of the stand-in
// FirebaseFirestore as they were when it was taken.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public boolean contains(String field) {
        return data != null && data.containsKey(field);
    }

    public Object get(String field) {
        return data == null ? null : data.get(field);
    }

    public <T> T get(String field, Class<T> valueType) {
        Object value = get(field);
        if (value instanceof Number && valueType == Integer.class) {
            value = ((Number) value).intValue();
        }
        return valueType.cast(value);
    }

    public Double getDouble(String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.doubleValue();
    }

    public String getString(String field) {
        return (String) get(field);
    }
}
