/*
 * Sends a short feedback message from the signed-in technician. onCreate takes the tech id from
 * preferences, or clears them and starts login when it is missing. The submit button checks
 * connectivity and message length, then sendFeedback builds a query and runs SendFeedbackTask.
 * That task shows a spinner while ApiHelper.fetch runs off the main thread. On "success" it
 * empties the text box. Navigation uses a floating home button and the same options menu resource
 * as the password screen, including a logout that passes the tech id to LoginActivity.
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

public class FeedBackActivity extends AppCompatActivity {
    EditText feedbackField;
    Button submitButton;
    String techId = "";
    String placeholderText = "";
    /**
     * Returns the string stored under key, or "" when the key is missing or reading throws.
     */
    private String readPreference(String key) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return preferences.getString(key, "");
        } catch (Exception e) {
            return "";

        }
    }
    public void sendFeedback( final String techId,final String message) {
        // The message arrives already passed through ApiHelper.encode by the submit handler. The
        // tech id is appended as it is.
        final String api = "?id=9080&tid=" + techId + "&msg=" + message;
        // A new task is created per submission, because an AsyncTask can run only once.
        SendFeedbackTask task = new SendFeedbackTask();
        task.execute(ApiHelper.baseUrl,api);

    }
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                 = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        submitButton    = findViewById(R.id.buttonSubmit);
        feedbackField   = findViewById(R.id.feedback);
        TextView headerText = findViewById(R.id.headertext);

        // techid is read through ApiHelper.getPreference, while techname below goes through
        // readPreference. Both are only tested for emptiness.
        techId=ApiHelper.getPreference("techid",getApplicationContext());
        if (techId != null && !TextUtils.isEmpty(techId)) {
            String techName = readPreference("techname");
            headerText.setText("Welcome " + techName + "!");
        } else {
            // With no tech id, all preferences are cleared and login is started. This activity
            // keeps running, so the listeners below are still attached.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            preferences.edit().clear().commit();
            Intent intent = new Intent(FeedBackActivity.this, LoginActivity.class);
            startActivity(intent);
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isNetworkAvailable()){

                    // Trimming makes a whitespace-only message count as empty.
                    String message = feedbackField.getText().toString().trim();
                    if (!TextUtils.isEmpty(message)){
                        // The limit applies to the trimmed text before encoding. For example, 149
                        // characters are sent, while 150 get the length toast.
                        if(message.length() < 150) {
                            sendFeedback(techId, ApiHelper.encode(message));
                        }else{
                            ApiHelper.showToast(getBaseContext(), "Message length should be less than 150 characters.");
                        }
                    }else {
                        ApiHelper.showToast(getBaseContext(), "Please enter values in all fields");
                    }

                }else{
                    ApiHelper.showToast(getBaseContext(),"Please check your internet connection.");
                }

            }
        });

        // Floating shortcut in the bottom-right corner with margins 0, 0, 10, 10. Its click opens
        // WebviewActivity with goto=home.
        FloatingActionButton actionButton = new FloatingActionButton.Builder(this)
                .setDrawable(getResources().getDrawable(R.drawable.add))
                .setColor(Color.WHITE)
                 .setGravity(Gravity.BOTTOM | Gravity.RIGHT)
                .setMargins(0,0,10,10)
                .build();

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FeedBackActivity.this, WebviewActivity.class);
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
        // Matched items start their screen and return true. Other ids go to the superclass.
        int id = item.getItemId();

        if (id == R.id.changepassword) {
            Intent intent = new Intent(FeedBackActivity.this, ChangePswdActivity.class);
            startActivity(intent);
            return true;
        }
        else if (id == R.id.NotifySettings) {
            Intent intent = new Intent(FeedBackActivity.this, NotificationSettingsActivity.class);
            startActivity(intent);
            return true;
        }
        else if (id == R.id.myprofile) {
            Intent intent = new Intent(FeedBackActivity.this, MyprofileActivity.class);
            startActivity(intent);
            return true;
        }
        else if (id == R.id.Home) {
            Intent intent = new Intent(FeedBackActivity.this, WebviewActivity.class);
            startActivity(intent);
            return true;
        }
        else if (id == R.id.menu_preferences) {
            Intent intent = new Intent(FeedBackActivity.this, RegisterGMS.class);
            startActivity(intent);
            return true;
        }

        else if (id == R.id.logout) {
            // Logout wipes every preference, then passes the tech id to LoginActivity. There, the
            // EXIT extra triggers the logout request.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            preferences.edit().clear().commit();

            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            // CLEAR_TOP removes activities above an existing LoginActivity in the task instead of
            // adding another one.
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
        // Applies the slide transition each time the screen starts.
        overridePendingTransition(R.anim.anim_slide_in_left,R.anim.anim_slide_out_left);
    }
    /**
     * The spinner is shown in onPreExecute, the fetch runs in doInBackground on a worker thread,
     * and handleResult runs on the UI thread from onPostExecute.
     */
    private class SendFeedbackTask extends AsyncTask<String, Void, String> {

        private ProgressDialog progressDialog = new ProgressDialog(FeedBackActivity.this, R.style.MyTheme);

        @Override
        protected String doInBackground(String... params) {
            return request(params);
        }

        protected String request(String... params) {
            // Expects the base URL at index 0 and the query at index 1, in the order sendFeedback
            // passes them.
            String url = params[0];
            String query = params[1];
            return ApiHelper.fetch(url, query);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        protected void handleResult(String result) {
             // Dismissing first hides the spinner for every reply, including ones that match no
             // branch.
             if (progressDialog.isShowing())
                progressDialog.dismiss();
            // "no" or an empty reply asks for a retry. "success" confirms the send. Any other
            // reply shows no message.
            if (result.equals("no")||TextUtils.isEmpty(result)) {
                ApiHelper.showToast(getBaseContext(), "Please try again.");
            } else if (result.equals("success") || TextUtils.isEmpty(result)){
                ApiHelper.showToast(getBaseContext(), "Feedback sent successfully.");
                ((EditText) findViewById(R.id.feedback)).setText("");
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Touches outside the dialog do not dismiss it during the request.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }


    }

}
