package com.quavaren.inteccommunication;

import static com.quavaren.inteccommunication.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;

import com.quavaren.dispatchsupportcx.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.List;
import java.util.Map;

/** The no-network screen, and what every screen shares: the floating home button and the menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final List<Class<? extends Activity>> SCREENS = List.of(WebviewActivity.class, MyprofileActivity.class,
            ChangePswdActivity.class, FeedBackActivity.class, RegisterGMS.class, NotificationSettingsActivity.class);
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signInFirst() throws Exception {
        TestSupport.startServer();
        signIn();
    }

    @Test
    public void noNetworkScreenGreetsAndRetryOpensTheWebViewOnceANetworkIsUp() {
        NoNetworkActivity screen = open(NoNetworkActivity.class);
        assertEquals("Welcome Ada Field!", text(screen, R.id.headertext));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(screen, R.id.buttonRetry);
        assertEquals("Please check your internet connection.", toast());
        assertEquals(null, nextScreen());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        click(screen, R.id.buttonRetry);
        assertEquals(WebviewActivity.class.getName(), screenName(nextScreen()));
    }

    @Test
    public void noNetworkScreenNotNowSignsOutAndBackDoesNothing() {
        NoNetworkActivity screen = open(NoNetworkActivity.class);
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(null, nextScreen());
        click(screen, R.id.buttonNotNow);
        Intent signOut = nextScreen();
        assertEquals(LoginActivity.class.getName(), screenName(signOut));
        assertTrue(signOut.getBooleanExtra("EXIT", false));
    }

    @Test
    public void eachScreensHomeButtonOpensTheWebViewAtHome() {
        for (Class<? extends Activity> screen : SCREENS.subList(1, SCREENS.size())) {
            ViewGroup content = open(screen).findViewById(android.R.id.content);
            FloatingActionButton home = (FloatingActionButton) content.getChildAt(content.getChildCount() - 1);
            home.performClick();
            Intent intent = nextScreen();
            assertEquals(screen.getName(), WebviewActivity.class.getName(), screenName(intent));
            assertEquals("home", intent.getStringExtra("goto"));
        }
    }

    @Test
    public void eachMenuItemOpensTheScreenItNames() {
        Map<Integer, Class<?>> named = Map.of(R.id.Home, WebviewActivity.class, R.id.myprofile, MyprofileActivity.class,
                R.id.changepassword, ChangePswdActivity.class, R.id.feedback, FeedBackActivity.class,
                R.id.NotifySettings, NotificationSettingsActivity.class, R.id.menu_preferences, RegisterGMS.class);
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            RoboMenu menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                int item = menu.getItem(i).getItemId();
                if (item != R.id.logout && named.get(item) != screen) { // the shared change_pswd menu names its own screen
                    shadowOf(activity).clickMenuItem(item);
                    assertEquals(screen.getSimpleName() + ": " + menu.getItem(i).getTitle(),
                            named.get(item).getName(), screenName(nextScreen()));
                }
            }
        }
    }
}
