/*
 * Entry screen of the app. onCreate runs AppInitializer, may ask for the notification permission
 * on Android 13 and later, and sends a logout when started with the EXIT extra. If a tech id is
 * already stored, it opens WebviewActivity directly. The sign-in button sends an encoded query
 * through LoginTask. A pipe-separated reply is stored field by field in preferences, then the
 * device token is registered and the web view opened. LogoutTask ends the process on a positive
 * reply. Pressing back twice within three seconds also ends the process.
 */
package com.quavaren.inteccommunication;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import startup.AppInitializer;
import util.ApiHelper;
import com.quavaren.dispatchsupportcx.R;
import com.google.firebase.iid.FirebaseInstanceId;

public class LoginActivity extends AppCompatActivity {
    /**
     * Request code for the notification permission. The switch in onRequestPermissionsResult uses
     * it as a case label, so the two must stay in step.
     */
    final int notificationRequestCode = 112;
    String techRole = "";
    /**
     * True only during the three seconds after a first back press.
     */
    private Boolean backPressedOnce = false;

    /**
     * Returns the stored string for key, or "" when it is missing or reading throws.
     */
    private String readPreference(String key) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return preferences.getString(key, "");
        } catch (Exception e) {
            return "";

        }
    }

    /**
     * Called only from onCreate when the intent carries EXIT. The tech id comes from the
     * LogoutTechid extra, which other screens fill before clearing preferences.
     */
    public void sendLogout(final String techId) {
        final String api = "?id=9094&tid=" + techId;
        LogoutTask task = new LogoutTask();
        task.execute(ApiHelper.baseUrl, api);
    }


    /**
     * Reads techid from preferences, so it must run after LoginTask has saved it. Its reply also
     * goes through LoginTask.handleResult. Any exception here is shown as a long toast of its
     * message.
     */
    public void registerDeviceToken() {
        try {

            String techId=readPreference("techid");
            String regId = FirebaseInstanceId.getInstance().getToken().trim();

            // The registration token is encoded, while the tech id from preferences is appended as
            // it is.
            String api = "?id=9091&rid=" + ApiHelper.encode(regId) + "&tid=" + techId;
            LoginTask task = new LoginTask();
            task.execute(ApiHelper.baseUrl,api);
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), String.valueOf(ex.getMessage()), Toast.LENGTH_LONG).show();

        }

    }
    public void requestNotificationPermission(){
        try {
            // SDK_INT above 32 means API 33 or later, where POST_NOTIFICATIONS is a runtime
            // permission. Exceptions from the request are swallowed.
            if (Build.VERSION.SDK_INT> 32){
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.POST_NOTIFICATIONS}, notificationRequestCode);

            }
        }
        catch (Exception ex){

        }
    }
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                 = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Returns true when write access is already granted. Otherwise it starts a request with code 1
     * and returns false; that result does not match the single case in onRequestPermissionsResult.
     */
    public boolean requestStoragePermission() {
        int result = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            //request for the permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // A second press while the flag is set finishes the activity and then ends the whole
        // process.
        if (backPressedOnce) {
            finish();
            System.exit(0);
        } else {
            Toast.makeText(this, "Press back again to exit.", Toast.LENGTH_SHORT).show();
            backPressedOnce = true;
            // The flag resets 3000 ms later. Presses at 0 s and 2 s exit, while presses at 0 s and
            // 4 s only show the toast twice.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 3000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Runs before any permission, logout or navigation step below.
        AppInitializer.initialize(this);
        if (Build.VERSION.SDK_INT > 32){
            // On API 33 and later the request is made unless shouldShowRequestPermissionRationale
            // returns true for the string given.
            if(!shouldShowRequestPermissionRationale("112")){
                requestNotificationPermission();
            }
        }

        // EXIT is set by the logout menu items of the other screens.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            sendLogout(getIntent().getStringExtra("LogoutTechid"));
        }
        final EditText techIdField = findViewById(R.id.techid);
        final EditText passwordField = findViewById(R.id.password);
        Button btnSignIn = findViewById(R.id.buttonlogin);

        // Already signed in: go straight to the web view
        if(!ApiHelper.isNullOrEmpty(ApiHelper.getPreference("techid",getApplicationContext()))){
            Intent intent = new Intent(LoginActivity.this, WebviewActivity.class);
            startActivity(intent);
        }

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String techId = techIdField.getText().toString().trim();
                String techPassword = passwordField.getText().toString().trim();

                // Both fields are trimmed and must be non-empty. The password is encoded before
                // the network check.
                if (!TextUtils.isEmpty(techId) && !TextUtils.isEmpty(techPassword)) {
                    techPassword= ApiHelper.encode(techPassword);
                    if (isNetworkAvailable()) {
                        // The login query carries both the tech id and the password in encoded
                        // form.
                        String api = "?id=9090&tid=" + ApiHelper.encode(techId) + "&ps=" + techPassword;
                        LoginTask task = new LoginTask();
                        task.execute(ApiHelper.baseUrl,api);

                    } else {
                        ApiHelper.showToast(getBaseContext(), "Please check your internet connection.");
                    }


                } else {
                    ApiHelper.showToast(getBaseContext(), "Please enter Tech ID and Password");
                }

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the notification request is handled. Other request codes leave this switch without
        // any action.
        switch (requestCode) {
            case notificationRequestCode:
                // An empty grantResults array, which occurs when the request is interrupted,
                // counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    registerDeviceToken();
                } else {
                    ApiHelper.showToast(getBaseContext(),"You will not be able to receive notifications.");
                }

        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        overridePendingTransition(R.anim.anim_slide_in_left,R.anim.anim_slide_out_left);
    }
    /**
     * Handles both sign-in replies and device-registration replies, since registerDeviceToken
     * reuses this task.
     */
    private class LoginTask extends AsyncTask<String, Void, String> {

         private ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this, R.style.MyTheme);

        @Override
        protected String doInBackground(String... params) {
            return request(params);
        }

        protected String request(String... params) {
            String url = params[0];
            String query = params[1];
            return ApiHelper.fetch(url, query);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        protected void handleResult(String result) {
            try {
                // "no" or an empty reply is treated as rejected credentials.
                if (result.equals("no") || TextUtils.isEmpty(result)) {
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                    ApiHelper.showToast(getBaseContext(), "Please enter valid credential.");
                } else if (result.contains("|")) {
                    // split takes a regular expression, so the pipe is wrapped in a character
                    // class to match it literally.
                    String[] arrResult = result.split("[|]");

                    // Fields by position are name, id, role, group, company, contact and image.
                    // Index 7 is not read, and index 8 is an optional notification tone. For
                    // example, "Ann|T7|r|g|c|555|img.png" has seven fields and saves an empty
                    // tone. Fewer than seven fields throw inside the try, and the exception is
                    // only printed.
                    String techName = arrResult[0].trim();
                    String techId = arrResult[1].trim();
                    techRole = arrResult[2].trim();
                    String techGroup = arrResult[3].trim();
                    String company = arrResult[4].trim();
                    String contact = arrResult[5].trim();
                    String techImg = arrResult[6].trim();

                    String notifyTone = arrResult.length > 8 ? arrResult[8].trim() : "";


                    // An empty id field means nothing is saved and no screen is opened.
                    if (!techId.equals("")) {
                        ApiHelper.savePreference("techname", techName, getApplicationContext());
                        ApiHelper.savePreference("techid", techId, getApplicationContext());
                        ApiHelper.savePreference("company", company, getApplicationContext());
                        ApiHelper.savePreference("contact", contact, getApplicationContext());
                        ApiHelper.savePreference("techimg", techImg, getApplicationContext());
                        ApiHelper.savePreference("notifytone", notifyTone, getApplicationContext());

                        // Must follow the savePreference calls, because registerDeviceToken reads
                        // techid back from preferences.
                        registerDeviceToken();
                        EditText techIdField = findViewById(R.id.techid);
                        EditText passwordField = findViewById(R.id.password);

                        techIdField.setText("");
                        passwordField.setText("");

                        if (progressDialog.isShowing()) progressDialog.dismiss();
                        Intent intent = new Intent(LoginActivity.this, WebviewActivity.class);
                        startActivity(intent);
                        // The storage request is issued after the web view is started.
                        requestStoragePermission();
                    }
                } else {
                    // A reply without a pipe that is not "no", such as the device-registration
                    // reply, only dismisses the spinner.
                    if (progressDialog.isShowing()) progressDialog.dismiss();

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }


    }
    /**
     * Sends the logout query with a spinner in the same three-stage AsyncTask pattern as
     * LoginTask.
     */
    private class LogoutTask extends AsyncTask<String, Void, String> {

        private ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this, R.style.MyTheme);

        @Override
        protected String doInBackground(String... params) {
            return request(params);
        }

        protected String request(String... params) {
            String url = params[0];
            String query = params[1];
            return ApiHelper.fetch(url, query);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        protected void handleResult(String result) {
            try {
                // "no" or an empty reply keeps the app running and shows an error.
                if (result.equals("no") || TextUtils.isEmpty(result)) {
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                    ApiHelper.showToast(getBaseContext(), "Error! Please try again.");
                } else {

                    // Any other reply finishes this activity and then terminates the process.
                    finish();
                    System.exit(0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }


    }
}
