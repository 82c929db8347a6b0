// Stand-in for the Realtime Database query: the children of a path in the stand-in
// FirebaseDatabase's tree, ordered and cut as the query says, and the listeners on them.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    /** Keys that are 32-bit whole numbers first, in numeric order, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = intKey(a);
        Integer y = intKey(b);
        if (x != null && y != null) {
            return Integer.compare(x, y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    };

    final FirebaseDatabase database;
    final List<String> path;
    private String orderChild = null;
    private Double start = null;
    private Integer limitLast = null;

    Query(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    private static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value == (int) value ? (Integer) (int) value : null;
    }

    private Query copy() {
        Query query = new Query(database, path);
        query.orderChild = orderChild;
        query.start = start;
        query.limitLast = limitLast;
        return query;
    }

    public Query orderByChild(String childName) {
        Query query = copy();
        query.orderChild = childName;
        return query;
    }

    public Query orderByKey() {
        Query query = copy();
        query.orderChild = null;
        return query;
    }

    public Query startAt(double value) {
        Query query = copy();
        query.start = value;
        return query;
    }

    public Query limitToLast(int limit) {
        Query query = copy();
        query.limitLast = limit;
        return query;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        register(new Registration(listener, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        register(new Registration(listener, true));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        register(new Registration(listener, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        unregister(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        unregister(listener);
    }

    private void register(Registration registration) {
        database.registrations.add(registration);
        registration.refresh();
        // Events from this and later registrations run on the calling thread before the call
        // returns; the Firebase client delivers them later on the main thread.
        database.dispatch();
    }

    /** Stops the listener on every query at this path, the reference's own included. */
    private void unregister(Object listener) {
        for (Registration registration : new ArrayList<>(database.registrations)) {
            if (registration.listener == listener && registration.query().path.equals(path)) {
                registration.active = false;
                database.registrations.remove(registration);
            }
        }
    }

    private static Double field(Object child, String name) {
        Object value = child instanceof Map ? ((Map<?, ?>) child).get(name) : null;
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    /** The children that this query holds, in its order. */
    private LinkedHashMap<String, Object> children(Object node) {
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        if (node instanceof Map) {
            entries.addAll(((Map<String, Object>) node).entrySet());
        }
        Comparator<Map.Entry<String, Object>> order = (a, b) -> KEY_ORDER.compare(a.getKey(), b.getKey());
        // Without an ordering child the start bound is ignored, where the Firebase client filters
        // by priority.
        if (orderChild != null) {
            // Children whose field is missing or not a number are dropped here; Firebase's startAt
            // keeps those with string or object values, which sort after numbers.
            entries.removeIf(e -> start != null && (field(e.getValue(), orderChild) == null
                    || field(e.getValue(), orderChild) < start));
            Comparator<Map.Entry<String, Object>> byField = Comparator.comparing(
                    e -> field(e.getValue(), orderChild), Comparator.nullsFirst(Comparator.<Double>naturalOrder()));
            order = byField.thenComparing(order);
        }
        entries.sort(order);
        if (limitLast != null && entries.size() > limitLast) {
            entries = entries.subList(entries.size() - limitLast, entries.size());
        }
        LinkedHashMap<String, Object> children = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) {
            children.put(entry.getKey(), entry.getValue());
        }
        return children;
    }

    /** One listener on this query; it remembers what it last reported, to raise only changes. */
    final class Registration {
        final Object listener;
        private final boolean single;
        boolean active = true;
        private boolean reported = false;
        private Object last = null;

        Registration(Object listener, boolean single) {
            this.listener = listener;
            this.single = single;
        }

        Query query() {
            return Query.this;
        }

        private void enqueue(Runnable event) {
            database.enqueue(() -> {
                if (active) {
                    event.run();
                }
            });
        }

        void refresh() {
            Object now = database.read(path);
            String key = path.isEmpty() ? null : path.get(path.size() - 1);
            if (listener instanceof ValueEventListener) {
                if (reported && Objects.equals(last, now)) {
                    return;
                }
                // The value reported is the whole node, ignoring the query's order, start and
                // limit, which the Firebase client applies to value events too.
                DataSnapshot snapshot = new DataSnapshot(key, now);
                enqueue(() -> ((ValueEventListener) listener).onDataChange(snapshot));
                if (single) {
                    database.registrations.remove(this);
                }
            } else {
                ChildEventListener children = (ChildEventListener) listener;
                Map<String, Object> before = reported ? (Map<String, Object>) last : new LinkedHashMap<>();
                LinkedHashMap<String, Object> after = children(now);
                now = after;
                for (Map.Entry<String, Object> entry : before.entrySet()) {
                    if (!after.containsKey(entry.getKey())) {
                        DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                        enqueue(() -> children.onChildRemoved(snapshot));
                    }
                }
                String previous = null;
                for (Map.Entry<String, Object> entry : after.entrySet()) {
                    DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                    String previousKey = previous;
                    if (!before.containsKey(entry.getKey())) {
                        enqueue(() -> children.onChildAdded(snapshot, previousKey));
                    } else if (!entry.getValue().equals(before.get(entry.getKey()))) {
                        // A child whose position alone changes raises nothing here; the Firebase
                        // client also calls onChildMoved.
                        enqueue(() -> children.onChildChanged(snapshot, previousKey));
                    }
                    previous = entry.getKey();
                }
            }
            reported = true;
            last = now;
        }
    }
}
