// Stand-in for Firebase Realtime Database's FirebaseDatabase: the server and its client in one.
// One in-memory tree for the whole process; writes apply at once (synchronized), listeners are
// told afterwards on the Android main thread, as the real client does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final Object LOCK = new Object();
    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();

    // The tree: a Map (TreeMap, key order) per inner node, String/Boolean/Long/Double leaves.
    // Nodes are never changed once in the tree; a write copies the maps along its path.
    private static Object root;
    private static final List<Registration> registrations = new ArrayList<>();
    private static volatile int generation;
    private static long lastPushTime;
    private static int pushSequence;

    private FirebaseDatabase() {
    }

    /**
     * Needs no FirebaseApp set up first, unlike the real getInstance, which throws when the
     * default app is not initialized.
     */
    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    /** For tests: empties the tree, drops every listener and any callback not yet delivered. */
    public static void resetForTests() {
        synchronized (LOCK) {
            root = null;
            registrations.clear();
            generation++;
        }
    }

    // ---- paths and nodes ----

    static List<String> join(List<String> path, String more) {
        List<String> result = new ArrayList<>(path);
        for (String part : more.split("/")) {
            if (!part.isEmpty()) result.add(part);
        }
        return Collections.unmodifiableList(result);
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        Map<String, Object> copy = new TreeMap<>();
        if (node instanceof Map) copy.putAll(children(node));
        String key = path.get(index);
        Object child = put(copy.get(key), path, index + 1, value);
        if (child == null) copy.remove(key);
        else copy.put(key, child);
        return copy.isEmpty() ? null : copy;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    /** Turns a value given to setValue into a tree node; a server timestamp becomes now. */
    private static Object convert(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Map) {
            if (ServerValue.TIMESTAMP.equals(value)) return now;
            Map<String, Object> node = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = convert(entry.getValue(), now);
                if (child != null) node.put(String.valueOf(entry.getKey()), child);
            }
            return node.isEmpty() ? null : node;
        }
        // Lists and plain Java objects end here with an exception, whereas the real client writes
        // Lists as index-keyed children and bean-style objects by their properties.
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
    }

    /** Child keys in query order: without the orderBy value first, then by value, ties by key. */
    static List<String> sortedKeys(Object node, String orderBy) {
        List<String> keys = new ArrayList<>(children(node).keySet());
        if (orderBy != null) {
            final List<String> by = join(Collections.<String>emptyList(), orderBy);
            final Map<String, Object> map = children(node);
            keys.sort((a, b) -> compareValues(get(map.get(a), by), get(map.get(b), by)));
        }
        return keys;
    }

    private static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) return rank;
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }

    // ---- writes, keys and listeners ----

    static void write(List<String> path, Object value) {
        synchronized (LOCK) {
            Object before = root;
            root = put(root, path, 0, convert(value, System.currentTimeMillis()));
            for (Registration registration : registrations) {
                registration.changed(before, root);
            }
        }
    }

    /** 8 characters of time, 4 of a sequence within that millisecond, 8 random. */
    static String pushKey() {
        synchronized (LOCK) {
            long now = Math.max(System.currentTimeMillis(), lastPushTime);
            pushSequence = now == lastPushTime ? pushSequence + 1 : 0;
            lastPushTime = now;
            StringBuilder key = new StringBuilder();
            appendBase64(key, now, 8);
            appendBase64(key, pushSequence, 4);
            for (int i = 0; i < 8; i++) key.append(PUSH_CHARS.charAt(RANDOM.nextInt(64)));
            return key.toString();
        }
    }

    private static void appendBase64(StringBuilder out, long number, int digits) {
        char[] chars = new char[digits];
        for (int i = digits - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (number % 64));
            number /= 64;
        }
        out.append(chars);
    }

    static void listen(Query query, ValueEventListener valueListener, ChildEventListener childListener,
            boolean keep) {
        synchronized (LOCK) {
            Registration registration = new Registration(query, valueListener, childListener);
            if (keep) registrations.add(registration);
            if (valueListener != null) registration.deliverValue(get(root, query.path));
            else registration.changed(null, root);
        }
    }

    static void unlisten(Object listener) {
        synchronized (LOCK) {
            for (Registration registration : registrations) {
                if (registration.valueListener == listener || registration.childListener == listener) {
                    registration.removed = true;
                }
            }
            registrations.removeIf(registration -> registration.removed);
        }
    }

    private static void post(final Registration registration, final Runnable callback) {
        final int posted = generation;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (posted == generation && !registration.removed) callback.run();
        });
    }

    private static class Registration {
        final List<String> path;
        final String orderBy;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        volatile boolean removed;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.path = query.path;
            this.orderBy = query.orderBy;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }

        void deliverValue(Object node) {
            final DataSnapshot snapshot = new DataSnapshot(path, node, orderBy);
            post(this, () -> valueListener.onDataChange(snapshot));
        }

        /** Called under the lock with the roots before and after a write. */
        void changed(Object beforeRoot, Object afterRoot) {
            Object before = get(beforeRoot, path);
            Object after = get(afterRoot, path);
            if (Objects.equals(before, after)) return;
            if (valueListener != null) {
                deliverValue(after);
                return;
            }
            Map<String, Object> old = children(before);
            Map<String, Object> now = children(after);
            for (String key : sortedKeys(before, orderBy)) {
                if (!now.containsKey(key)) {
                    final DataSnapshot snapshot = new DataSnapshot(join(path, key), old.get(key), null);
                    post(this, () -> childListener.onChildRemoved(snapshot));
                }
            }
            String previous = null;
            for (String key : sortedKeys(after, orderBy)) {
                final DataSnapshot snapshot = new DataSnapshot(join(path, key), now.get(key), null);
                final String prevKey = previous;
                if (!old.containsKey(key)) {
                    post(this, () -> childListener.onChildAdded(snapshot, prevKey));
                } else if (!old.get(key).equals(now.get(key))) {
                    // A change that moves a child within an ordered query gives only
                    // onChildChanged here; the real client also sends onChildMoved, which this
                    // stub never calls.
                    post(this, () -> childListener.onChildChanged(snapshot, prevKey));
                }
                previous = key;
            }
        }
    }
}
