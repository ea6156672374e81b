/*
 * Follows the app's chain of screens from its launcher activity: each started intent that names a
 * component is built and set up in turn, until a screen starts no further one. The last screen's
 * visible text is then printed as an indented outline.
 */
package com.quavaren.inteccommunication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import dispatchstub.DispatchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the README's start command. Starts the dispatch server stand-in, points the app at it,
 * launches the app from its manifest's launcher intent in Robolectric, and prints the screen it reached.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, and server.port() reads the one it chose, so
        // the property can only be set after construction and before the app is launched.
        DispatchServer server = new DispatchServer(TestSupport.DATA, 0);
        System.setProperty("dispatch.url", "http://127.0.0.1:" + server.port() + "/");
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        while (intent != null) {
            // The activity class is loaded by the name in the intent's component, so only explicit
            // intents can be followed.
            Class<?> screen = Class.forName(intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
            // Started intents without a component are drained, so the loop stops at the next
            // explicit screen or at null, and null also ends the outer loop.
            do { // past the system's permission request
                intent = shadowOf(activity).getNextStartedActivity();
            } while (intent != null && intent.getComponent() == null);
        }
        System.out.println("Screen reached: " + activity.getClass().getName());
        // Starts at the decor view so that the whole window's view tree is printed.
        print(activity.getWindow().getDecorView());
        server.stop();
    }

    /**
     * Depth-first, in child order: a view that is not VISIBLE is skipped along with its whole
     * subtree, an EditText prints as [hint: text] even when it is empty, and other TextViews print
     * only when their text is non-empty.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is tested first because it is itself a TextView and would otherwise take the
        // plain branch.
        if (view instanceof EditText) {
            System.out.println("  [" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
