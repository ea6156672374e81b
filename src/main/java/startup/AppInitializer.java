package startup;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * The start-up of the push service.
 */
public class AppInitializer {
    public static void initialize(Context context) {
        FirebaseApp.initializeApp(context);
    }
}
