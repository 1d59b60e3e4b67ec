// Stand-in for the Firebase Realtime Database's DatabaseError: the in-memory tree never cancels a
// listener, so none is ever made; the type exists for the listeners' onCancelled.
package com.google.firebase.database;

public class DatabaseError {
}
