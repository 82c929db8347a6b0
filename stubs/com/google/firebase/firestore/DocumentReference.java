// Stand-in for the Cloud Firestore document reference: reads, merges and watches one document of
// the stand-in FirebaseFirestore; every task is complete when it is returned.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /** Merges as Firestore does: fields not named stay, and map fields merge field by field. */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        firestore.documents.put(path, merge(firestore.documents.get(path), data));
        for (EventListener<DocumentSnapshot> listener : new ArrayList<>(listeners())) {
            listener.onEvent(snapshot(), null);
        }
        return Task.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        return Task.forResult(snapshot());
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        listeners().add(listener);
        listener.onEvent(snapshot(), null);
        return () -> listeners().remove(listener);
    }

    private List<EventListener<DocumentSnapshot>> listeners() {
        return firestore.listeners.computeIfAbsent(path, p -> new ArrayList<>());
    }

    private DocumentSnapshot snapshot() {
        return new DocumentSnapshot(firestore.documents.get(path));
    }

    private static Map<String, Object> merge(Map<String, Object> stored, Map<?, ?> data) {
        Map<String, Object> merged = stored == null ? new HashMap<>() : new HashMap<>(stored);
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            String field = String.valueOf(entry.getKey());
            Object old = merged.get(field);
            merged.put(field, entry.getValue() instanceof Map && old instanceof Map
                    ? merge((Map<String, Object>) old, (Map<?, ?>) entry.getValue()) : stored(entry.getValue()));
        }
        return merged;
    }

    /** Whole-number types come back as Long and the others as Double, as from Firestore. */
    private static Object stored(Object value) {
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Map) {
            return merge(null, (Map<?, ?>) value);
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(stored(element));
            }
            return list;
        }
        return value;
    }
}
