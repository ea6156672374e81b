/*
 * Holds one server shared by all tests, plus helpers that drive Robolectric activities and read
 * back what they did. AsyncTask bodies run on the calling thread, so a clicked request reaches the
 * server at once. Its onPostExecute still waits on the main looper until idle() runs it. Screens
 * that were started are read back as intents, one per call.
 */
package com.quavaren.inteccommunication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import dispatchstub.DispatchServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import startup.AppInitializer;
import util.ApiHelper;

/** Shared by the tests: the server stand-in on a free loopback port, the app pointed at it. */
class TestSupport {
    /**
     * A relative path, so it resolves against the working directory and the tests must run from
     * the project root.
     */
    static final Path DATA = Paths.get("stubs/dispatchstub/technicians.txt");
    /**
     * Static, so one server serves every test in the JVM; nothing here stops it.
     */
    static DispatchServer server;

    /** Starts the server once (before ApiHelper reads the setting), restores its data, and starts the app's services. */
    static DispatchServer startServer() throws IOException {
        if (server == null) {
            server = new DispatchServer(DATA, 0);
            System.setProperty("dispatch.url", "http://127.0.0.1:" + server.port() + "/");
        }
        // Reloading on every call drops the technicians, images and feedback that the previous
        // test changed in memory.
        server.load(DATA);
        // Makes AsyncTask work run synchronously on the calling thread, so only the result
        // delivery is left pending for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppInitializer.initialize(RuntimeEnvironment.getApplication());
        return server;
    }

    /** The profile that a sign-in of T100 stores. */
    static void signIn() {
        // Writes the profile straight into the preferences, with no request to the server.
        ApiHelper.savePreference("techid", "T100", RuntimeEnvironment.getApplication());
        ApiHelper.savePreference("techname", "Ada Field", RuntimeEnvironment.getApplication());
        ApiHelper.savePreference("contact", "555-0100", RuntimeEnvironment.getApplication());
        ApiHelper.savePreference("techimg", "T100.png", RuntimeEnvironment.getApplication());
    }

    static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so the returned screen is
        // ready for clicks and view lookups.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs what the main thread has pending, such as a task's onPostExecute. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the app started, past the system's permission requests. */
    static Intent nextScreen() {
        Intent intent;
        // Each call consumes the intents it reads, so a later call sees the next started screen;
        // null means nothing else was started.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    static String screenName(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /**
     * Works on EditText as well, since it is a TextView; an id that is not on the screen throws
     * NullPointerException.
     */
    static void type(Activity screen, int field, String text) {
        ((TextView) screen.findViewById(field)).setText(text);
    }

    static String text(Activity screen, int field) {
        return ((TextView) screen.findViewById(field)).getText().toString();
    }

    /** Clicks a button and lets the request it makes come back. */
    static void click(Activity screen, int button) {
        screen.findViewById(button).performClick();
        // Without this idle, the task's onPostExecute would still be queued when the caller checks
        // the screen.
        idle();
    }

    static String toast() {
        // Only the most recent toast is returned, so a check must follow each action that shows
        // one.
        return ShadowToast.getTextOfLatestToast();
    }
}
