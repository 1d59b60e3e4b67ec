// Stand-in for the Firebase SDK's FirebaseApp (not served here): the app only initialises it
// before using the in-memory database in com.google.firebase.database.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static final FirebaseApp DEFAULT = new FirebaseApp();

    /** The database needs no set-up, so a repeat call is harmless and returns the same app. */
    public static FirebaseApp initializeApp(Context context) {
        return DEFAULT;
    }
}
