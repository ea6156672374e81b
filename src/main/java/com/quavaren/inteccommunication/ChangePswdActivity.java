/*
 * Lets a signed-in technician change their password. onCreate reads the stored tech id from the
 * default shared preferences. If there is none, it clears them and starts LoginActivity. The
 * update button checks the network and the three fields, then sendPasswordChange builds a query
 * and runs ChangePasswordTask. That task shows a spinner, fetches the reply on a worker thread and
 * turns the reply word into a toast. On "success" it wipes the preferences and starts login again.
 * A floating button and the options menu open the other screens, and logout passes the tech id on
 * to LoginActivity.
 */
package com.quavaren.inteccommunication;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import util.ApiHelper;
import com.quavaren.dispatchsupportcx.R;

public class ChangePswdActivity extends AppCompatActivity {
    EditText oldPasswordField;
    EditText newPasswordField;
    EditText confirmPasswordField;
    Button updateButton;
    /**
     * Set once in onCreate from preferences. An empty string means no technician is signed in. The
     * value is also sent to LoginActivity as LogoutTechid on logout.
     */
    String techId = "";
    String placeholderText = "";

    /**
     * Returns the string stored under key in the default shared preferences. It gives "" both for
     * a missing key and for any exception, so callers only need an emptiness check.
     */
    private String readPreference(String key) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return preferences.getString(key, "");
        } catch (Exception e) {
            return "";

        }
    }

    public void sendPasswordChange( final String techId,final String oldPassword,final String newPassword) {
        // The tech id is appended as it is. Both passwords arrive already passed through
        // ApiHelper.encode by the update button handler. The query is sent relative to
        // ApiHelper.baseUrl.
        final String api = "?id=9097&tid=" + techId + "&op=" + oldPassword + "&np="+newPassword;
        // A new task is made for each call, because an AsyncTask instance can be executed only
        // once.
        ChangePasswordTask task = new ChangePasswordTask();
        task.execute(ApiHelper.baseUrl,api);

    }
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                 = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, so the result is false before
        // isConnected is consulted.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pswd);

        updateButton = findViewById(R.id.buttonupdate);
        oldPasswordField = findViewById(R.id.oldpassword);
        newPasswordField = findViewById(R.id.newpassword);
        confirmPasswordField = findViewById(R.id.confirmpassword);
        TextView headerText = findViewById(R.id.headertext);

        techId = readPreference("techid");
        if (techId != null && !TextUtils.isEmpty(techId)) {
            String techName = readPreference("techname");
            headerText.setText("Welcome " + techName + "!");
        } else {
            // With no stored tech id, every preference is cleared and login is started. This
            // activity is not finished, so the listeners below are still attached.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            preferences.edit().clear().commit();
            Intent intent = new Intent(ChangePswdActivity.this, LoginActivity.class);
            startActivity(intent);
        }

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkAvailable()) {

                    // Values are trimmed, so a field holding only spaces counts as empty. Leading
                    // or trailing spaces never become part of a password.
                    String oldPassword = oldPasswordField.getText().toString().trim();
                    String newPassword = newPasswordField.getText().toString().trim();
                    String confirmPassword = confirmPasswordField.getText().toString().trim();

                    if (!TextUtils.isEmpty(oldPassword) && !TextUtils.isEmpty(newPassword) && !TextUtils.isEmpty(confirmPassword)) {

                        // The comparison is exact and case-sensitive on the trimmed text. For
                        // example, "Abc1" against "abc1" shows the mismatch toast.
                        if (newPassword.equals(confirmPassword)) {
                            // Only the old and new values are sent. The confirmation field serves
                            // just this local check.
                            sendPasswordChange(techId,ApiHelper.encode(oldPassword),ApiHelper.encode(newPassword));
                        } else {
                            ApiHelper.showToast(getBaseContext(), "Password and Confirm Password not matched.");
                        }

                    } else {
                        ApiHelper.showToast(getBaseContext(), "Please enter values in all fields");
                    }

                } else {
                    ApiHelper.showToast(getBaseContext(), "Please check your internet connection.");
                }

            }
        });

        // Builds a white floating shortcut in the bottom-right corner with margins 0, 0, 10, 10.
        // Its click opens WebviewActivity with goto=home.
        FloatingActionButton actionButton = new FloatingActionButton.Builder(this)
                .setDrawable(getResources().getDrawable(R.drawable.add))
                .setColor(Color.WHITE)
                .setGravity(Gravity.BOTTOM | Gravity.RIGHT)
                .setMargins(0, 0, 10, 10)
                .build();

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChangePswdActivity.this, WebviewActivity.class);
                intent.putExtra("goto", "home");
                startActivity(intent);


            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.change_pswd, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item starts its screen and returns true to consume the event. Ids not
        // matched here fall through to the superclass.
        int id = item.getItemId();
        if (id == R.id.myprofile) {
            Intent intent = new Intent(ChangePswdActivity.this, MyprofileActivity.class);
            startActivity(intent);
            return true;
        }
        else if (id == R.id.feedback) {
            Intent intent = new Intent(ChangePswdActivity.this, FeedBackActivity.class);
            startActivity(intent);
            return true;
        }

        else if (id == R.id.NotifySettings) {
            Intent intent = new Intent(ChangePswdActivity.this, NotificationSettingsActivity.class);
            startActivity(intent);
            return true;
        }


        else if (id == R.id.Home) {
            Intent intent = new Intent(ChangePswdActivity.this, WebviewActivity.class);
            startActivity(intent);
            return true;
        }
        else if (id == R.id.menu_preferences) {
            Intent intent = new Intent(ChangePswdActivity.this, RegisterGMS.class);
            startActivity(intent);
            return true;
        }

        else if (id == R.id.logout) {
            // Logout clears every stored preference first. It then passes the tech id read in
            // onCreate to LoginActivity, whose EXIT handling sends the logout request.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            preferences.edit().clear().commit();

            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing LoginActivity in
            // the task, rather than stacking a new one on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("EXIT", true);
            intent.putExtra("LogoutTechid", techId);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Applies the slide transition each time the activity becomes visible.
        overridePendingTransition(R.anim.anim_slide_in_left,R.anim.anim_slide_out_left);
    }

    /**
     * onPreExecute shows the spinner on the UI thread. doInBackground performs the fetch on a
     * worker thread. onPostExecute then hands the reply to handleResult back on the UI thread.
     */
    private class ChangePasswordTask extends AsyncTask<String, Void, String> {

        /**
         * Created with the activity as its context, so the dialog belongs to this screen's window.
         */
        private ProgressDialog progressDialog = new ProgressDialog(ChangePswdActivity.this, R.style.MyTheme);

        @Override
        protected String doInBackground(String... params) {
            return request(params);
        }

        protected String request(String... params) {
            // params must hold the base URL at index 0 and the query at index 1, as
            // sendPasswordChange supplies them.
            String url = params[0];
            String query = params[1];
            return ApiHelper.fetch(url, query);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        protected void handleResult(String result) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // The spinner is dismissed before the reply is inspected, so it disappears for every
            // outcome, including replies that match no branch below.
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            // Reply words map to toasts as follows. "no" or empty asks the user to retry. "not"
            // reports a wrong old password. "other" asks for a different password. "success" ends
            // the session. Any other text shows nothing.
            if (result.equals("no") || TextUtils.isEmpty(result)) {
                ApiHelper.showToast(getBaseContext(), "Please try again.");
            } else if (result.equals("not") || TextUtils.isEmpty(result)) {
                ApiHelper.showToast(getBaseContext(), "Please enter vaild old password.");
            } else if (result.equals("other") || TextUtils.isEmpty(result)) {
                ApiHelper.showToast(getBaseContext(), "Please enter different password.");
            } else if (result.equals("success") || TextUtils.isEmpty(result)) {
                ApiHelper.showToast(getBaseContext(), "Password changed successfully.Please login again to continue.");
                // After a change, all preferences, including techid, are cleared. This and the
                // other screens then find no tech id and send the user to login with the new
                // password.
                preferences.edit().clear().commit();
                Intent intent = new Intent(ChangePswdActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        }

        @Override
        protected void onPreExecute() {
            // Touches outside the dialog do not dismiss it while the request runs.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

}
