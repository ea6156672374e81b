package com.quavaren.inteccommunication;

import static com.quavaren.inteccommunication.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quavaren.dispatchsupportcx.R;

import dispatchstub.DispatchServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.ApiHelper;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private DispatchServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    private void signInWith(String techId, String password) {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.techid, techId);
        type(login, R.id.password, password);
        click(login, R.id.buttonlogin);
    }

    @Test
    public void goodCredentialsSaveTheProfileRegisterTheTokenAndOpenTheWebView() {
        signInWith("T100", "secret1");
        assertEquals("T100", ApiHelper.getPreference("techid", app));
        assertEquals("Ada Field", ApiHelper.getPreference("techname", app));
        assertEquals("Quavaren Dispatch", ApiHelper.getPreference("company", app));
        assertEquals("555-0100", ApiHelper.getPreference("contact", app));
        assertEquals("T100.png", ApiHelper.getPreference("techimg", app));
        assertEquals("sharp.mp3", ApiHelper.getPreference("notifytone", app));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.technicians.get("T100").token);
        assertEquals(WebviewActivity.class.getName(), screenName(nextScreen()));
    }

    @Test
    public void emptyFieldsAWrongPasswordAndNoNetworkEachToast() {
        signInWith("T100", "");
        assertEquals("Please enter Tech ID and Password", toast());
        signInWith("T100", "secret2");
        assertEquals("Please enter valid credential.", toast());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        signInWith("T100", "secret1");
        assertEquals("Please check your internet connection.", toast());
        assertEquals("", ApiHelper.getPreference("techid", app));
        assertNull(nextScreen());
    }

    @Test
    public void aStoredTechIdOpensTheWebViewAtStart() {
        signIn();
        open(LoginActivity.class);
        assertEquals(WebviewActivity.class.getName(), screenName(nextScreen()));
    }

    @Test
    public void signOutSendsTheLogoutRequestAndToastsANoReply() {
        open(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("EXIT", true).putExtra("LogoutTechid", "T999"));
        idle();
        assertEquals("Error! Please try again.", toast());
    }

    @Test
    public void eachScreensLogoutItemClearsTheSessionAndSignsOut() {
        Class<?>[] screens = {WebviewActivity.class, MyprofileActivity.class, ChangePswdActivity.class,
                FeedBackActivity.class, RegisterGMS.class, NotificationSettingsActivity.class};
        for (Class<?> screen : screens) {
            signIn();
            Activity activity = open(screen.asSubclass(Activity.class));
            shadowOf(activity).clickMenuItem(R.id.logout);
            Intent signOut = nextScreen();
            assertEquals(screen.getName(), LoginActivity.class.getName(), screenName(signOut));
            assertTrue(signOut.getBooleanExtra("EXIT", false));
            assertEquals("T100", signOut.getStringExtra("LogoutTechid"));
            assertEquals("", ApiHelper.getPreference("techid", app));
            idle();
            assertNull(screen.getName(), nextScreen());
        }
    }
}
