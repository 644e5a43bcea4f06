// Stand-in for Firebase Realtime Database's DataSnapshot: an immutable view of one node of the
// tree as it was when the event was raised.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataSnapshot {
    private final List<String> path;
    private final Object value;
    private final String orderBy;

    DataSnapshot(List<String> path, Object value, String orderBy) {
        this.path = path;
        this.value = value;
        this.orderBy = orderBy;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DataSnapshot child(String pathString) {
        List<String> relative = FirebaseDatabase.join(Collections.<String>emptyList(), pathString);
        return new DataSnapshot(FirebaseDatabase.join(path, pathString),
                FirebaseDatabase.get(value, relative), null);
    }

    public boolean hasChild(String pathString) {
        return child(pathString).exists();
    }

    /** The children in key order, or in the query's order for a snapshot of an ordered query. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> result = new ArrayList<>();
        for (String key : FirebaseDatabase.sortedKeys(value, orderBy)) {
            result.add(child(key));
        }
        return result;
    }

    /** String, Boolean, Integer or Long; numbers convert between Integer and Long. */
    public <T> T getValue(Class<T> type) {
        if (value == null) return null;
        if ((type == String.class && value instanceof String)
                || (type == Boolean.class && value instanceof Boolean)) {
            return type.cast(value);
        }
        if ((type == Long.class || type == Integer.class) && value instanceof Number) {
            long number = ((Number) value).longValue();
            if (type == Long.class) return type.cast(number);
            if (number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) return type.cast((int) number);
        }
        throw new IllegalArgumentException("Can't convert a value of type "
                + value.getClass().getName() + " to " + type.getName() + " at " + path);
    }
}
