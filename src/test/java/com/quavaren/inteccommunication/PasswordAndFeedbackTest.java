package com.quavaren.inteccommunication;

import static com.quavaren.inteccommunication.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quavaren.dispatchsupportcx.R;

import dispatchstub.DispatchServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import util.ApiHelper;

@RunWith(RobolectricTestRunner.class)
public class PasswordAndFeedbackTest {
    private DispatchServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
        signIn();
    }

    private void changePassword(String oldPassword, String newPassword, String confirmPassword) {
        ChangePswdActivity screen = open(ChangePswdActivity.class);
        type(screen, R.id.oldpassword, oldPassword);
        type(screen, R.id.newpassword, newPassword);
        type(screen, R.id.confirmpassword, confirmPassword);
        click(screen, R.id.buttonupdate);
    }

    @Test
    public void aChangedPasswordIsStoredAndTheTechnicianSignsInAgain() {
        changePassword("secret1", "n3w&pass", "n3w&pass");
        assertEquals("n3w&pass", server.technicians.get("T100").password);
        assertEquals("Password changed successfully.Please login again to continue.", toast());
        assertEquals("", ApiHelper.getPreference("techid", RuntimeEnvironment.getApplication()));
        assertEquals(LoginActivity.class.getName(), screenName(nextScreen()));
    }

    @Test
    public void eachRefusalGivesItsMessage() {
        changePassword("secret1", "a", "b");
        assertEquals("Password and Confirm Password not matched.", toast());
        changePassword("secret1", "", "");
        assertEquals("Please enter values in all fields", toast());
        changePassword("wrong", "n3w", "n3w");
        assertEquals("Please enter vaild old password.", toast());
        changePassword("secret1", "secret1", "secret1");
        assertEquals("Please enter different password.", toast());
        assertEquals("secret1", server.technicians.get("T100").password);
        assertNull(nextScreen());
    }

    @Test
    public void sentFeedbackIsKeptAndTheFieldCleared() {
        FeedBackActivity screen = open(FeedBackActivity.class);
        type(screen, R.id.feedback, "The map page is slow & blank");
        click(screen, R.id.buttonSubmit);
        assertEquals(List.of("T100: The map page is slow & blank"), server.feedback);
        assertEquals("Feedback sent successfully.", toast());
        assertEquals("", text(screen, R.id.feedback));
    }

    @Test
    public void emptyAndLongFeedbackToast() {
        FeedBackActivity screen = open(FeedBackActivity.class);
        click(screen, R.id.buttonSubmit);
        assertEquals("Please enter values in all fields", toast());
        type(screen, R.id.feedback, "x".repeat(150));
        click(screen, R.id.buttonSubmit);
        assertEquals("Message length should be less than 150 characters.", toast());
        assertEquals(List.of(), server.feedback);
    }
}
