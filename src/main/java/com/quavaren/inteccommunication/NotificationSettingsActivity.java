/*
 * Lets a logged-in technician manage push notifications. On creation it reads the stored
 * technician id. If there is none, it wipes all preferences and opens login; otherwise it greets
 * the technician by the stored name. The register button creates a high-importance notification
 * channel and opens the system settings page for that channel. The decline button sends the
 * technician id to the server through a background task, which opens the web view on a usable
 * reply. The tone radio group is hidden when the screen is built, and tone names map to bundled
 * sounds played through MediaPlayer.
 */
package com.quavaren.inteccommunication;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import util.ApiHelper;
import com.quavaren.dispatchsupportcx.R;

public class NotificationSettingsActivity extends AppCompatActivity {

    String techId = "";
    String techName = "";
    String senderId = "YOUR_SENDER_ID";
    String notifyTone = "";
    Button regIdButton;
    Button noButton;
    private RadioButton selectedTone;
    private RadioGroup toneGroup;
    private NotificationManager notificationManager;

    /**
     * Reads a string from the default shared preferences. It returns "" when the key is absent or
     * when the read throws, so callers get "" rather than null from this method.
     */
    private String getPreference(String key) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return preferences.getString(key, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Looks up the tone group, keeps it in toneGroup and hides it with GONE, which also frees its
     * space in the layout. onCreate calls this before attaching the checked-change listener, which
     * relies on toneGroup being set here.
     */
    public void hideToneGroup(String toneName) {
        toneGroup = findViewById(R.id.radioTones);
        toneGroup.setVisibility(View.GONE);
    }

    /**
     * Maps a file name to a bundled raw sound and starts a new MediaPlayer for it. A name matching
     * none of the seven branches plays nothing. For example, a button labelled "oringz" reaches
     * here as "oringz.mp3" and plays R.raw.oringz.
     */
    public void playTone(String toneName) {
        toneGroup = findViewById(R.id.radioTones);
        if (toneName.equals("sharp.mp3")) {
            MediaPlayer.create(this, R.raw.sharp).start();
        } else if (toneName.equals("chimes_glassy.mp3")) {
            MediaPlayer.create(this, R.raw.chimes_glassy).start();
        } else if (toneName.equals("do_not.mp3")) {
            MediaPlayer.create(this, R.raw.do_not).start();
        } else if (toneName.equals("eventually.mp3")) {
            MediaPlayer.create(this, R.raw.eventually).start();
        } else if (toneName.equals("oh_really.mp3")) {
            MediaPlayer.create(this, R.raw.oh_really).start();
        } else if (toneName.equals("oringz.mp3")) {
            MediaPlayer.create(this, R.raw.oringz).start();
        } else if (toneName.equals("paranoid.mp3")) {
            MediaPlayer.create(this, R.raw.paranoid).start();
        }
    }

    /**
     * Builds the request as base URL plus query and hands both to NotifyTask, so the fetch runs
     * off the main thread. For example, techid "42" gives the query "?id=9094&tid=42".
     */
    public void sendNotifyRequest(String techid) {
        NotifyTask t = new NotifyTask();
        String[] params = {ApiHelper.baseUrl, "?id=9094" + "&tid=" + techid};
        t.execute(params);
    }

    /**
     * Sends one request in the background behind a modal spinner. The dialog is created when the
     * task is constructed and is bound to this activity; onPreExecute and onPostExecute run on the
     * main thread.
     */
    private class NotifyTask extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog = new ProgressDialog(NotificationSettingsActivity.this, R.style.MyTheme);

        @Override
        protected void onPreExecute() {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The spinner cannot be dismissed by tapping outside it, so it stays up until
            // onPostExecute.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the base URL and params[1] the query, in the order sendNotifyRequest
            // builds them.
            return ApiHelper.fetch(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A reply that is not "no" and not empty counts as success and opens the web view with
            // no extras. Any other reply shows a retry toast and leaves the user here.
            if (!result.equals("no") && !TextUtils.isEmpty(result)) {
                ApiHelper.showToast(getBaseContext(), "Thank you. You can register notification any time.");
                Intent intent = new Intent(NotificationSettingsActivity.this, WebviewActivity.class);
                startActivity(intent);
            } else {
                ApiHelper.showToast(getBaseContext(), "Please try again.");
            }

        }

    }

    /**
     * Returns true only when an active network exists and reports itself connected. Every button
     * action below checks this first.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);
        regIdButton = findViewById(R.id.btnGetRegId);
        noButton = findViewById(R.id.buttonNo);
        TextView headerTextView = findViewById(R.id.headertext);
        techId = this.getPreference("techid");
        // The tone is read through ApiHelper rather than the private getPreference.
        notifyTone = ApiHelper.getPreference("notifytone", getApplicationContext());
        // Must run before the listener setup further down, since that setup uses toneGroup, which
        // this call assigns.
        hideToneGroup(notifyTone);

        // Without a technician id, all preferences are cleared synchronously with commit and login
        // is started. This activity is not finished, and the listeners below are still attached.
        if (techId == null || TextUtils.isEmpty(techId)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            preferences.edit().clear().commit();
            Intent intent = new Intent(NotificationSettingsActivity.this, LoginActivity.class);
            startActivity(intent);
        } else {
            headerTextView.setText("Welcome " + getPreference("techname") + "!");
        }

        regIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    // The channel is rebuilt on every tap with the same id. Recreating an existing
                    // channel does not change the importance the user has already set.
                    notificationManager = (NotificationManager) getSystemService(
                            Context.NOTIFICATION_SERVICE);

                    NotificationChannel notificationChannel = new NotificationChannel(
                            getString(R.string.default_notification_channel_id),
                            "IM Tool",
                            NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(notificationChannel);
                    // Opens the system settings for this package's channel, using the same id as
                    // the channel just created, so the user edits exactly that channel.
                    Intent intent =
                            new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID,
                            getString(R.string.default_notification_channel_id));
                    startActivity(intent);
                } else {
                    ApiHelper.showToast(getBaseContext(), "Please check your internet connection.");
                }
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    sendNotifyRequest(techId);
                } else {
                    ApiHelper.showToast(getBaseContext(), "Please check your internet connection.");
                }
            }
        });

        toneGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Takes the checked button's label, appends ".mp3" and plays the matching sound.
                // For example, the label "sharp" plays R.raw.sharp.
                toneGroup = findViewById(R.id.radioTones);
                int selectedId = toneGroup.getCheckedRadioButtonId();
                // find the radiobutton by returned id
                selectedTone = findViewById(selectedId);
                playTone(selectedTone.getText().toString() + ".mp3");
            }
        });

        // Builds a white floating button anchored bottom-right with small margins. Tapping it
        // opens the web view with the extra goto=home.
        FloatingActionButton actionFlyHome = new FloatingActionButton.Builder(this)
                .setDrawable(getResources().getDrawable(R.drawable.add))
                .setColor(Color.WHITE)
                .setGravity(Gravity.BOTTOM | Gravity.RIGHT)
                .setMargins(0, 0, 10, 10)
                .build();

        actionFlyHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotificationSettingsActivity.this, WebviewActivity.class);
                intent.putExtra("goto", "home");
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.register_gm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item starts an activity and returns true. Unknown ids fall through to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.myprofile:
                Intent intentmyprofile = new Intent(
                        NotificationSettingsActivity.this, MyprofileActivity.class);
                startActivity(intentmyprofile);
                return true;
            case R.id.feedback:
                Intent intentFeedback = new Intent(
                        NotificationSettingsActivity.this, FeedBackActivity.class);
                startActivity(intentFeedback);
                return true;
            case R.id.changepassword:
                Intent intentchangepswd = new Intent(
                        NotificationSettingsActivity.this, ChangePswdActivity.class);
                startActivity(intentchangepswd);
                return true;
            case R.id.logout:
                // Preferences are wiped before login starts, but the techId field still holds the
                // id, so it is passed as LogoutTechid. CLEAR_TOP removes any activities above an
                // existing login screen in the task.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                preferences.edit().clear().commit();
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                intent.putExtra("LogoutTechid", techId);
                startActivity(intent);
                return true;
            // Starts a fresh instance of this same screen on top of the current one.
            case R.id.NotifySettings:
                Intent intentNotifySettings = new Intent(
                        NotificationSettingsActivity.this, NotificationSettingsActivity.class);
                startActivity(intentNotifySettings);
                return true;
            case R.id.Home:
                Intent intentHome = new Intent(
                        NotificationSettingsActivity.this, WebviewActivity.class);
                startActivity(intentHome);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Applies the slide animations on every start, including when returning from another
        // activity.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
    }
}
