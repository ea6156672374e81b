// Stand-in for Firebase's FirebaseInstanceId (its servers can't be reached here): getToken() is this install's
// push token, made once and kept in the app's own preferences.
package com.google.firebase.iid;

import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private final SharedPreferences store;

    private FirebaseInstanceId(SharedPreferences store) {
        this.store = store;
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("firebase_instance_id", 0));
    }

    public synchronized String getToken() {
        String token = store.getString("token", "");
        if (token.isEmpty()) {
            // Here the token is a random UUID, whereas the SDK's getToken() may return null before
            // its token exists.
            token = UUID.randomUUID().toString();
            store.edit().putString("token", token).commit();
        }
        return token;
    }
}
