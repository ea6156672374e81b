/*
 * Lets a logged-in technician register this device for push messages or decline them. Registering
 * reads the Firebase instance token, falling back to the stored "token" preference, and sends it
 * encoded along with the technician id through RegisterTask. Declining sends the technician id
 * through NotifyTask. Both tasks show a spinner, then open the web view on a reply other than "no"
 * or empty, and otherwise ask the user to retry. The loggingOut flag is set only by logout() and
 * is read by NotifyTask, so a decline sent while logging out shows no dialog and produces no
 * navigation.
 */
package com.quavaren.inteccommunication;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import util.ApiHelper;
import com.quavaren.dispatchsupportcx.R;
import com.google.firebase.iid.FirebaseInstanceId;

public class RegisterGMS extends AppCompatActivity {

    String techId = "";
    String techName = "";
    String senderId = "YOUR_SENDER_ID";
    Button regIdButton;
    Button noButton;
    /**
     * Once set to true it stays true for the life of this activity instance. NotifyTask reads it
     * in both onPreExecute and onPostExecute.
     */
    boolean loggingOut = false;

    /**
     * Returns the stored string for the key, or "" when the key is absent or the read throws.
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
     * The decline request runs asynchronously. Login is started without waiting for the reply, and
     * NotifyTask neither shows its dialog nor acts on the reply.
     */
    public void logout() {
        // Must be set before sendNotifyRequest, because execute runs onPreExecute synchronously on
        // this thread, and that method reads the flag.
        loggingOut = true;
        sendNotifyRequest(techId);
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        // The caller has already cleared preferences, so the id comes from the techId field read
        // in onCreate.
        intent.putExtra("LogoutTechid", techId);
        startActivity(intent);
    }

    /**
     * Prefers a fresh token and falls back to the stored one only when the fresh token is null or
     * empty. If both are missing, getPreference makes the token "", so trim does not fail. For
     * example, an empty fresh token with a stored "abc " sends "abc".
     */
    public void registerDevice(String senderId) {
        String techid = this.getPreference("techid");
        String savedToken = this.getPreference("token");
        String token = FirebaseInstanceId.getInstance().getToken();
        // fall back to the stored token when no fresh one is available
        if (TextUtils.isEmpty(token)) {
            token = savedToken;
        }
        RegisterTask t = new RegisterTask();
        // ?id=9091 is used for register.
        String[] params = {ApiHelper.baseUrl, "?id=9091&rid=" + ApiHelper.encode(token.trim()) + "&tid=" + techid};
        t.execute(params);
    }

    public void sendNotifyRequest(String techid) {
        NotifyTask t = new NotifyTask();
        String[] params = {ApiHelper.baseUrl, "?id=9094" + "&tid=" + techid};
        t.execute(params);
    }

    /**
     * Sends the registration request in the background behind a spinner that cannot be dismissed
     * by tapping outside it.
     */
    private class RegisterTask extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog = new ProgressDialog(RegisterGMS.this, R.style.MyTheme);

        @Override
        protected void onPreExecute() {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            return ApiHelper.fetch(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The comparison is written so that a null reply, an empty reply and "no" all lead to
            // the retry toast instead of throwing. Any other reply thanks the user and opens the
            // web view.
            if ("no".equals(result) || TextUtils.isEmpty(result)) {
                ApiHelper.showToast(getBaseContext(), "Please try again.");
            } else {
                ApiHelper.showToast(getBaseContext(), "Thank you for registering.");
                Intent intent = new Intent(RegisterGMS.this, WebviewActivity.class);
                startActivity(intent);

            }

        }

    }

    /**
     * Sends the decline request. Its dialog and its handling of the reply both depend on
     * loggingOut.
     */
    private class NotifyTask extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog = new ProgressDialog(RegisterGMS.this, R.style.MyTheme);

        @Override
        protected void onPreExecute() {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            // While logging out, the dialog is never shown, because login is about to replace this
            // screen.
            if (!loggingOut) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return ApiHelper.fetch(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            // The isShowing check also covers the logout case, where the dialog was never shown.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // During logout the reply is ignored, so no toast appears and the web view does not
            // open over the login screen.
            if (loggingOut) {
                return;
            }

            if (!result.equals("no") && !TextUtils.isEmpty(result)) {
                ApiHelper.showToast(getBaseContext(), "Thank you. You can register notification any time.");
                Intent intent = new Intent(RegisterGMS.this, WebviewActivity.class);
                startActivity(intent);
            } else {
                ApiHelper.showToast(getBaseContext(), "Please try again.");
            }

        }

    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_gms);
        regIdButton = findViewById(R.id.btnGetRegId);
        noButton = findViewById(R.id.buttonNo);
        TextView headerTextView = findViewById(R.id.headertext);
        techId = this.getPreference("techid");
        // Without a technician id, all preferences are cleared and login is started. The listeners
        // below are still attached.
        if (techId == null || TextUtils.isEmpty(techId)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            preferences.edit().clear().commit();
            Intent intent = new Intent(RegisterGMS.this, LoginActivity.class);
            startActivity(intent);
        } else {
            headerTextView.setText("Welcome " + getPreference("techname") + "!");
        }

        regIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    // Starts token lookup and registration only after the connectivity check
                    // passes.
                    registerDevice("test");
                } else {
                    ApiHelper.showToast(getBaseContext(), "Please check your internet connection.");
                }
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    // Sends the decline request with loggingOut still false, so the spinner is
                    // shown and the reply is acted on.
                    sendNotifyRequest(techId);
                } else {
                    ApiHelper.showToast(getBaseContext(), "Please check your internet connection.");
                }
            }
        });

        // Builds a white floating button at the bottom-right. Tapping it opens the web view with
        // goto=home.
        FloatingActionButton actionFlyHome = new FloatingActionButton.Builder(this)
                .setDrawable(getResources().getDrawable(R.drawable.add))
                .setColor(Color.WHITE)
                .setGravity(Gravity.BOTTOM | Gravity.RIGHT)
                .setMargins(0, 0, 10, 10)
                .build();

        actionFlyHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterGMS.this, WebviewActivity.class);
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
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.myprofile:
                Intent intentmyprofile = new Intent(
                        RegisterGMS.this, MyprofileActivity.class);
                startActivity(intentmyprofile);
                return true;
            case R.id.feedback:
                Intent intentFeedback = new Intent(
                        RegisterGMS.this, FeedBackActivity.class);
                startActivity(intentFeedback);
                return true;
            case R.id.changepassword:
                Intent intentchangepswd = new Intent(
                        RegisterGMS.this, ChangePswdActivity.class);
                startActivity(intentchangepswd);
                return true;
            case R.id.logout:
                // Clearing preferences before logout() loses nothing logout needs, since it uses
                // the techId field. The decline request is still sent before login opens.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                preferences.edit().clear().commit();
                logout();
                return true;
            case R.id.NotifySettings:
                Intent intentNotifySettings = new Intent(
                        RegisterGMS.this, NotificationSettingsActivity.class);
                startActivity(intentNotifySettings);
                return true;
            case R.id.Home:
                Intent intentHome = new Intent(
                        RegisterGMS.this, WebviewActivity.class);
                startActivity(intentHome);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Applies the slide animations whenever this screen starts or returns to the foreground.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
    }
}
