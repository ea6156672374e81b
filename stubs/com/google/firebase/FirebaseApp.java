// Stand-in for Firebase's FirebaseApp (the push service can't be reached here): only what the app calls.
package com.google.firebase;

import android.app.ActivityThread;
import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    /** Like the SDK, which starts itself with the app's process: the process's application when none was given. */
    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            initializeApp(ActivityThread.currentApplication());
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
