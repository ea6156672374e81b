package com.quavaren.inteccommunication;

import static com.quavaren.inteccommunication.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.quavaren.dispatchsupportcx.R;

import dispatchstub.DispatchServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import util.ApiHelper;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private DispatchServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
        signIn();
    }

    @Test
    public void registerSendsThisInstallsTokenThanksAndOpensTheWebView() {
        // A process that a push notification starts on the web view: sign-in never ran in it.
        ReflectionHelpers.setStaticField(FirebaseApp.class, "instance", null);
        Intent push = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class).putExtra("gcm", "gcm");
        shadowOf(open(WebviewActivity.class, push)).clickMenuItem(R.id.menu_preferences);
        Intent registerScreen = nextScreen();
        assertEquals(RegisterGMS.class.getName(), screenName(registerScreen));
        click(open(RegisterGMS.class, registerScreen), R.id.btnGetRegId);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.technicians.get("T100").token);
        assertEquals("Thank you for registering.", toast());
        assertEquals(WebviewActivity.class.getName(), screenName(nextScreen()));
    }

    @Test
    public void noDropsTheTokenFromEitherScreen() {
        for (Class<? extends Activity> screen : java.util.List.of(RegisterGMS.class, NotificationSettingsActivity.class)) {
            server.technicians.get("T100").token = "an-old-token";
            click(open(screen), R.id.buttonNo);
            assertEquals("", server.technicians.get("T100").token);
            assertEquals("Thank you. You can register notification any time.", toast());
            assertEquals(WebviewActivity.class.getName(), screenName(nextScreen()));
        }
    }

    @Test
    public void aNoReplyAsksToTryAgain() {
        ApiHelper.savePreference("techid", "T999", RuntimeEnvironment.getApplication());
        click(open(RegisterGMS.class), R.id.btnGetRegId);
        assertEquals("Please try again.", toast());
        click(open(RegisterGMS.class), R.id.buttonNo);
        assertEquals("Please try again.", toast());
    }
}
