// Stand-in for the Firebase Realtime Database's DataSnapshot: an immutable node of the in-memory
// tree kept by FirebaseDatabase. A node is a Map ordered by key, a leaf a String, Long, Double or Boolean.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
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

    public Object getValue() {
        return value;
    }

    public Iterable<DataSnapshot> getChildren() {
        if (!(value instanceof Map)) {
            return Collections.emptyList();
        }
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
            children.add(new DataSnapshot((String) child.getKey(), child.getValue()));
        }
        return children;
    }

    public boolean hasChild(String path) {
        return FirebaseDatabase.find(value, path) != null;
    }
}
