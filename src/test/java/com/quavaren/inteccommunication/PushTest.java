package com.quavaren.inteccommunication;

import static com.quavaren.inteccommunication.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quavaren.dispatchsupportcx.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import util.ApiHelper;

/** Push messages, the notification settings screen and its tones. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String[] TONES = {"sharp", "chimes_glassy", "do_not", "eventually", "oh_really", "oringz", "paranoid"};
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final String channel = app.getString(R.string.default_notification_channel_id);

    @Before
    public void startServer() throws Exception {
        TestSupport.startServer();
    }

    /** Delivers a push as the push service does: it starts the service with the message's intent. */
    private Intent push(String notificationId) {
        Intent message = new Intent(app, MyFirebaseMessageService.class).putExtra("NotificationId", notificationId)
                .putExtra("title", "Job 17").putExtra("body", "Call the customer").putExtra("ChatID", "42");
        Robolectric.buildService(MyFirebaseMessageService.class, message).create().startCommand(0, 1);
        assertEquals(1, shadowOf(notifications).size());
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("Job 17", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Call the customer", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(channel, shown.getChannelId());
        assertNotNull(notifications.getNotificationChannel(channel));
        return shadowOf(shown.contentIntent).getSavedIntent();
    }

    private static String ringtone(int raw) {
        return "android.resource://com.quavaren.dispatchsupportcx/" + raw;
    }

    @Test
    public void notificationOneOpensTheTeamPage() {
        Intent opens = push("1");
        assertEquals(WebviewActivity.class.getName(), screenName(opens));
        assertTrue(opens.hasExtra("gcmteamnotify"));
    }

    @Test
    public void otherNotificationsOpenChatReceivedChatLeadershipOrTheGeneralPage() {
        Intent chat = push("3");
        assertTrue(chat.hasExtra("chat"));
        assertEquals("42", chat.getStringExtra("ChatID"));
        Intent receivedChat = push("4");
        assertTrue(receivedChat.hasExtra("receivedchat"));
        assertEquals("42", receivedChat.getStringExtra("ChatID"));
        assertTrue(push("5").hasExtra("leadership"));
        Intent general = push("9");
        assertTrue(general.hasExtra("gcm"));
        assertEquals(WebviewActivity.class.getName(), screenName(general));
    }

    @Test
    public void aChatNotificationSoundsTheSignedInTechsTone() {
        ApiHelper.savePreference("notifytone", "oringz.mp3", app);
        push("3");
        assertEquals(Uri.parse(ringtone(R.raw.oringz)), notifications.getNotificationChannel(channel).getSound());
    }

    @Test
    public void aNewTokenIsSaved() {
        Robolectric.buildService(MyFirebaseMessageService.class).create().get().onNewToken("fresh-token");
        assertEquals("fresh-token", ApiHelper.getPreference("token", app));
    }

    @Test
    public void eachToneNameMapsToItsRawSoundAndUnknownOnesToChimes() {
        MyFirebaseMessageService service = Robolectric.buildService(MyFirebaseMessageService.class).create().get();
        int[] raws = {R.raw.sharp, R.raw.chimes_glassy, R.raw.do_not, R.raw.eventually, R.raw.oh_really, R.raw.oringz, R.raw.paranoid};
        for (int i = 0; i < TONES.length; i++) {
            assertEquals(ringtone(raws[i]), service.getSoundUri(TONES[i] + ".mp3").toString());
        }
        assertEquals(ringtone(R.raw.chimes_glassy), service.getSoundUri("Sharp.mp3").toString());
    }

    @Test
    public void settingsOpensTheSystemSettingsOfTheAppsChannel() {
        signIn();
        NotificationSettingsActivity screen = open(NotificationSettingsActivity.class);
        assertEquals("Welcome Ada Field!", text(screen, R.id.headertext));
        click(screen, R.id.btnGetRegId);
        assertNotNull(notifications.getNotificationChannel(channel));
        Intent settings = nextScreen();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals(channel, settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(screen, R.id.btnGetRegId);
        assertEquals("Please check your internet connection.", toast());
    }

    @Test
    public void withNoTechIdSettingsClearsTheSessionAndOpensSignIn() {
        ApiHelper.savePreference("techname", "Ada Field", app);
        open(NotificationSettingsActivity.class);
        assertEquals("", ApiHelper.getPreference("techname", app));
        assertEquals(LoginActivity.class.getName(), screenName(nextScreen()));
    }

    @Test
    public void aChosenTonePlaysItsRawSound() throws Exception {
        List<ShadowMediaPlayer> played = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        for (String tone : TONES) {
            int raw = R.raw.class.getField(tone).getInt(null);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ringtone(raw)), new ShadowMediaPlayer.MediaInfo(200, 0));
        }
        signIn();
        RadioGroup tones = open(NotificationSettingsActivity.class).findViewById(R.id.radioTones);
        assertEquals(View.GONE, tones.getVisibility());
        for (int i = 0; i < tones.getChildCount(); i++) {
            RadioButton tone = (RadioButton) tones.getChildAt(i);
            tone.performClick();
            ShadowMediaPlayer player = played.get(played.size() - 1);
            int raw = R.raw.class.getField(tone.getText().toString()).getInt(null);
            assertEquals(DataSource.toDataSource(ringtone(raw)), player.getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        }
        assertEquals(TONES.length, played.size());
    }
}
