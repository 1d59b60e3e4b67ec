// Stand-in for the Firebase Realtime Database's Query: a location in the in-memory tree of
// FirebaseDatabase, with the order in which its children are handed to child listeners.
package com.google.firebase.database;

public class Query {
    final String path;
    final String orderBy;

    Query(String path, String orderBy) {
        this.path = path;
        this.orderBy = orderBy;
    }

    /** Children come ordered by this child's value instead of by key. */
    public Query orderByChild(String name) {
        return new Query(path, name);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().listen(this, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.getInstance().readOnce(path, listener);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().listen(path, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().unlisten(listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().unlisten(listener);
    }
}
