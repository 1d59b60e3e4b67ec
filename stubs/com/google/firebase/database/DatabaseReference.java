// Stand-in for the Firebase Realtime Database's DatabaseReference: reads and writes one location
// of the in-memory tree that FirebaseDatabase keeps for the whole process.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path, null);
    }

    public DatabaseReference getRoot() {
        return new DatabaseReference("");
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(path.isEmpty() ? name : path + "/" + name);
    }

    /** A child with a new unique key that sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(FirebaseDatabase.getInstance().newPushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public void setValue(Object value) {
        Map<String, Object> change = new HashMap<>();
        change.put(path, value);
        FirebaseDatabase.getInstance().write(change);
    }

    public void updateChildren(Map<String, Object> children) {
        Map<String, Object> changes = new HashMap<>();
        for (Map.Entry<String, Object> child : children.entrySet()) {
            changes.put(child(child.getKey()).path, child.getValue());
        }
        FirebaseDatabase.getInstance().write(changes);
    }

    public void removeValue() {
        setValue(null);
    }
}
