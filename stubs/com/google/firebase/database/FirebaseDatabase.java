// Stand-in for the Firebase Realtime Database (the SDK is not served here): one in-memory tree per
// process, shared by every reference. A write is applied whole, then each listener hears it on the
// main thread: child listeners get added, changed or removed for the children of their location that
// differ, once per write and with the child's full data; value listeners get their location's data
// whenever it differs.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private Object root;
    private long lastPushTime;
    private final Map<ChildEventListener, Query> childListeners = new LinkedHashMap<>();
    private final Map<ValueEventListener, String> valueListeners = new LinkedHashMap<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    /**
     * Push keys here are a dash and a 15-digit zero-padded millisecond count, raised by one when
     * needed to stay unique within this process, whereas the real SDK builds 20-character keys
     * from the time plus random characters.
     */
    synchronized String newPushKey() {
        lastPushTime = Math.max(System.currentTimeMillis(), lastPushTime + 1);
        return String.format("-%015d", lastPushTime);
    }

    synchronized void readOnce(String path, final ValueEventListener listener) {
        final DataSnapshot snapshot = snapshot(root, path);
        post(new Runnable() {
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    synchronized void listen(Query query, ChildEventListener listener) {
        childListeners.put(listener, query);
        dispatch(query, listener, null, find(root, query.path));
    }

    synchronized void unlisten(ChildEventListener listener) {
        childListeners.remove(listener);
    }

    synchronized void listen(String path, ValueEventListener listener) {
        valueListeners.put(listener, path);
        tell(listener, snapshot(root, path));
    }

    synchronized void unlisten(ValueEventListener listener) {
        valueListeners.remove(listener);
    }

    private void tell(final ValueEventListener listener, final DataSnapshot snapshot) {
        post(listener, new Runnable() {
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    /** Applies every change (absolute path to new value, null removes) as one write. */
    synchronized void write(Map<String, Object> changes) {
        Object before = root;
        for (Map.Entry<String, Object> change : changes.entrySet()) {
            root = put(root, change.getKey().isEmpty() ? new String[0] : change.getKey().split("/"), 0, normalize(change.getValue()));
        }
        for (Map.Entry<ChildEventListener, Query> entry : childListeners.entrySet()) {
            Query query = entry.getValue();
            dispatch(query, entry.getKey(), find(before, query.path), find(root, query.path));
        }
        for (Map.Entry<ValueEventListener, String> entry : valueListeners.entrySet()) {
            if (!Objects.equals(find(before, entry.getValue()), find(root, entry.getValue()))) {
                tell(entry.getKey(), snapshot(root, entry.getValue()));
            }
        }
    }

    /** Tells the listener how the children of its location went from before to after, in query order. */
    private void dispatch(Query query, final ChildEventListener listener, Object before, Object after) {
        for (final DataSnapshot child : ordered(query, before)) {
            if (find(after, child.getKey()) == null) {
                post(listener, new Runnable() {
                    public void run() {
                        listener.onChildRemoved(child);
                    }
                });
            }
        }
        for (final DataSnapshot child : ordered(query, after)) {
            final Object old = find(before, child.getKey());
            if (!child.getValue().equals(old)) {
                post(listener, new Runnable() {
                    public void run() {
                        if (old == null) {
                            listener.onChildAdded(child, null);
                        } else {
                            // The previous child's key is always null in this stub, where the real
                            // SDK passes the key of the sibling before this child in query order;
                            // a child whose sort position changes also never gets onChildMoved
                            // here.
                            listener.onChildChanged(child, null);
                        }
                    }
                });
            }
        }
    }

    private static List<DataSnapshot> ordered(final Query query, Object node) {
        List<DataSnapshot> children = new ArrayList<>();
        for (DataSnapshot child : new DataSnapshot(null, node).getChildren()) {
            children.add(child);
        }
        if (query.orderBy != null) {
            Collections.sort(children, new Comparator<DataSnapshot>() {
                public int compare(DataSnapshot a, DataSnapshot b) {
                    int byValue = compareValues(find(a.getValue(), query.orderBy), find(b.getValue(), query.orderBy));
                    return byValue != 0 ? byValue : a.getKey().compareTo(b.getKey());
                }
            });
        }
        return children;
    }

    /**
     * Unlike the real ordering (null, false, true, numbers, strings, then objects), only nulls are
     * placed first here; booleans, maps and a number set against a string all compare by their
     * toString text.
     */
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a.toString().compareTo(b.toString());
    }

    private void post(final Object listener, final Runnable event) {
        post(new Runnable() {
            public void run() {
                if (childListeners.containsKey(listener) || valueListeners.containsKey(listener)) {
                    event.run();
                }
            }
        });
    }

    private static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    private static DataSnapshot snapshot(Object root, String path) {
        return new DataSnapshot(path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1), find(root, path));
    }

    static Object find(Object node, String path) {
        if (!path.isEmpty()) {
            for (String name : path.split("/")) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(name) : null;
            }
        }
        return node;
    }

    /** A copy of node with value at path; nodes left empty disappear, as in the real database. */
    private static Object put(Object node, String[] path, int depth, Object value) {
        if (depth == path.length) {
            return value;
        }
        Map<String, Object> copy = new TreeMap<>();
        if (node instanceof Map) {
            copy.putAll((Map<String, Object>) node);
        }
        Object child = put(copy.get(path[depth]), path, depth + 1, value);
        if (child == null) {
            copy.remove(path[depth]);
        } else {
            copy.put(path[depth], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    private static Object normalize(Object value) {
        if (value instanceof Map) {
            Object node = null;
            for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
                node = put(node, new String[]{child.getKey().toString()}, 0, normalize(child.getValue()));
            }
            return node;
        }
        if (value instanceof Integer || value instanceof Short) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        return value;
    }
}
