/*
 * Turns incoming push payloads into system notifications. handleIntent copies every intent extra
 * into a RemoteMessage data map and passes it to onMessageReceived. That method reads title, body,
 * NotificationId and ChatID into fields, then routes NotificationId 1 to showTeamNotification and
 * every other value to showChatNotification. Both display methods build a PendingIntent to
 * WebviewActivity whose extras tell it what to open, register the shared notification channel and
 * post under id 1, so a new notification replaces the one shown. onNewToken stores a refreshed
 * messaging token as the "token" preference, and getSoundUri maps the "notifytone" preference to a
 * bundled raw sound.
 */
package com.quavaren.inteccommunication;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import util.ApiHelper;

import com.quavaren.dispatchsupportcx.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Responsible for receiving push notifications.
 *
 * Based on the NotificationId in the message data, a team or chat notification is displayed.
 */
public class MyFirebaseMessageService extends FirebaseMessagingService {

    private String logTag = "FCM_SERVICE";

    private NotificationManager notificationManager;
    /**
     * Overwritten by onMessageReceived for each message and read straight away; the values only
     * last until the next message arrives.
     */
    private int notificationId;
    private String title;
    private String body;
    private String chatId;

    String notifyTone = "";

    String defaultPin = "123456";
    String dispatchLabel="Dispatch";
    String notificationLabel="Notification";

    /**
     * Builds the notification for every NotificationId except 1. Types 3 and 4 add a marker extra
     * plus ChatID so WebviewActivity can open that chat, and type 5 adds the leadership marker.
     * Any other type, such as 2 or 7, falls back to the generic "gcm" marker. The sound comes from
     * the notifytone preference through getSoundUri, or is the system default tone when that
     * preference is null or empty.
     */
    private void showChatNotification (String notificationTitle, String notificationBody, int notificationType, String chatid){
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, WebviewActivity.class);
        if (notificationType == 3) {
            intent.putExtra("chat", "chat");
            intent.putExtra("ChatID", chatid);
        }
        else if (notificationType == 4) {
            intent.putExtra("receivedchat", "receivedchat");
            intent.putExtra("ChatID", chatid);
        }
        else if (notificationType == 5) {
            intent.putExtra("leadership", "leadership");
        } else {
            intent.putExtra("gcm", "gcm");
        }
        // CLEAR_TASK only takes effect together with NEW_TASK; the pair empties the target task so
        // WebviewActivity starts at its root.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 and the same target component make every call reuse one PendingIntent,
        // because extras don't count toward intent equality. FLAG_UPDATE_CURRENT writes this
        // call's extras into it, so tapping the notification opens the most recent target. Android
        // 12 and later demand a mutability flag, and IMMUTABLE stops the receiver from altering
        // the intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notifyTone = ApiHelper.getPreference("notifytone", getApplicationContext());
        Uri soundUri;
        if (notifyTone != null && !notifyTone.isEmpty()) {
            soundUri = getSoundUri (notifyTone);
        } else {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.ic_stat_e)
                .setContentTitle(notificationTitle)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(notificationBody))
                .setContentText(notificationBody);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setAutoCancel(true);
        notifyTone = ApiHelper.getPreference("notifytone", getApplicationContext());

        NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id),
                "IM Tool",
                NotificationManager.IMPORTANCE_HIGH);
        // From Android 8 on, the channel's sound rather than the builder decides what plays, so
        // the chosen tone is attached to the channel here.
        channel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        notificationManager.createNotificationChannel(channel);
        // Posting under the fixed id 1 replaces whichever notification from this service is
        // currently shown.
        notificationManager.notify(1, notificationBuilder.build());
    }

    private void saveToken (String tokenId){
        ApiHelper.savePreference("token", tokenId, getApplicationContext());
    }

    // shows a team notification that opens the web view
    private void showTeamNotification (String notificationTitle, String notificationBody){
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, WebviewActivity.class);
        // Only this marker is set, so WebviewActivity gets no chat id for team messages.
        intent.putExtra("gcmteamnotify", "gcmteamnotify");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.ic_stat_e)
                .setContentTitle(notificationTitle)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(notificationBody))
                .setContentText(notificationBody);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setAutoCancel(true);

        // setSound and setVibrate only apply below Android 8, where channel settings don't exist.
        // The vibration pattern reads wait 1s, vibrate 1s, pause 1s, vibrate 1s, pause 1s.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationBuilder.setSound(alarmSound);
        notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});

        NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id),
                "IM Tool",
                NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(channel);
        notificationManager.notify(1, notificationBuilder.build());
    }

    // turns the intent extras into a data message and handles it directly
    @Override
    public void handleIntent(Intent intent) {
        // Any exception raised while copying extras (such as a null extra value reaching toString)
        // or inside onMessageReceived (such as a missing NotificationId) hands the original intent
        // to the library's own handling instead.
        try {

            if (intent.getExtras() != null) {
                // Each extra becomes a string data entry, so the values reach onMessageReceived in
                // the same form as data message fields.
                RemoteMessage.Builder builder = new RemoteMessage.Builder("MessagingService");
                for (String key : intent.getExtras().keySet()) {
                    builder.addData(key, intent.getExtras().get(key).toString());
                }
                onMessageReceived(builder.build());
            } else {
                super.handleIntent(intent);
            }

        } catch (Exception e) {
            super.handleIntent(intent);
        }
    }

    /**
     * Reads the payload keys title, body, NotificationId and ChatID. NotificationId must be a
     * decimal integer string; a missing or non-numeric value makes parseInt throw before any
     * notification is built. A missing ChatID becomes the text "null" through String.valueOf.
     * Example: NotificationId "4" with ChatID "88" yields a received-chat notification whose
     * intent carries ChatID "88".
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(logTag, "Message Received");
        title = remoteMessage.getData().get("title");
        body = remoteMessage.getData().get("body");
        Log.d(logTag, "From: " + remoteMessage.getFrom());
        Log.d(logTag, "Notification Message Body: " + body);

        notificationId = Integer.parseInt(remoteMessage.getData().get("NotificationId"));
        chatId = String.valueOf(remoteMessage.getData().get("ChatID"));

        if (notificationId == 1) {
            showTeamNotification(title, body);
        } else {
            showChatNotification(title, body, notificationId, chatId);
        }
    }

    /**
     * Called when the messaging token is issued or rotated; the new value replaces the "token"
     * preference.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("NEW_TOKEN", "New token received");
        saveToken (token);
    }

    public Uri getSoundUri (String notifySound) {
        Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.chimes_glassy);
        if(notifySound.equals("sharp.mp3")) {
            soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.sharp);
        }else if(notifySound.equals("chimes_glassy.mp3")) {
            soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.chimes_glassy);
        }else if(notifySound.equals("do_not.mp3")) {
            soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.do_not);
        }else if(notifySound.equals("eventually.mp3")) {
            soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.eventually);
        }else if(notifySound.equals("oh_really.mp3")) {
            soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.oh_really);
        }else if(notifySound.equals("oringz.mp3")) {
            soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.oringz);
        }else if(notifySound.equals("paranoid.mp3")) {
            soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.paranoid);
        }
        return soundUri;
    }
}
