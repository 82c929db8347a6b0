// Stand-in for the Firebase Realtime Database client: one in-memory tree per address, in this
// process, whose listeners are called in the order of the writes that changed what they watch.
package com.google.firebase.database;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();
    private static long lastPushKey = 0;

    /** Stored values: a Map per branch, and String, Boolean, Long or Double at the leaves. */
    private Object root = null;
    final List<Query.Registration> registrations = new ArrayList<>();
    private final ArrayDeque<Runnable> events = new ArrayDeque<>();
    private boolean dispatching = false;

    public static FirebaseDatabase getInstance() {
        return getInstance("");
    }

    public static synchronized FirebaseDatabase getInstance(String url) {
        return INSTANCES.computeIfAbsent(url, u -> new FirebaseDatabase());
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    void write(List<String> path, Object stored) {
        root = put(root, path, 0, stored);
        for (Query.Registration registration : new ArrayList<>(registrations)) {
            registration.refresh();
        }
        dispatch();
    }

    /** Copies the branches along the path, so a value handed to a snapshot never changes. */
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        Map<String, Object> copy = new HashMap<>();
        if (node instanceof Map) {
            copy.putAll((Map<String, Object>) node);
        }
        Object child = put(copy.get(path.get(index)), path, index + 1, value);
        if (child == null) {
            copy.remove(path.get(index));
        } else {
            copy.put(path.get(index), child);
        }
        return copy.isEmpty() ? null : copy;
    }

    void enqueue(Runnable event) {
        events.add(event);
    }

    /** Runs queued events in order; an event raised while one runs waits for its turn. */
    void dispatch() {
        if (dispatching) {
            return;
        }
        dispatching = true;
        try {
            while (!events.isEmpty()) {
                events.poll().run();
            }
        } finally {
            dispatching = false;
        }
    }

    /** Fixed-width keys from a rising counter seeded by the clock, so later keys sort after. */
    static synchronized String pushKey() {
        lastPushKey = Math.max(System.currentTimeMillis() * 1000, lastPushKey + 1);
        return String.format("-%019d", lastPushKey);
    }
}
