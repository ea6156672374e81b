/*
 * Offline screen offering retry and not-now choices. It greets the user by stored name when a
 * techid preference exists and ignores the back button. Retry opens WebviewActivity only once
 * isNetworkAvailable reports a connected network, and shows a toast otherwise; not-now goes to
 * LoginActivity.
 */
package com.quavaren.inteccommunication;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import util.ApiHelper;

import com.quavaren.dispatchsupportcx.R;

public class NoNetworkActivity extends AppCompatActivity {
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)  getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Left empty so Back does nothing; the user has to choose retry or not-now.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_network);

        TextView headerText = findViewById(R.id.headertext);
        String techID = ApiHelper.getPreference("techid", getApplicationContext());
        // With no stored techid the header keeps the text from the layout.
        if(!(techID == null || TextUtils.isEmpty(techID))) {
            String techName = ApiHelper.getPreference("techname", getApplicationContext());
            headerText.setText("Welcome "+techName+"!");
        }

        Button retry = findViewById(R.id.buttonRetry);
        Button notNow = findViewById(R.id.buttonNotNow);


        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again on each tap. WebviewActivity is started on top, and this screen
                // isn't finished.
                if (isNetworkAvailable()) {
                    Intent webViewIntent = new Intent (NoNetworkActivity.this, WebviewActivity.class);
                    startActivity(webViewIntent);
                } else {
                    ApiHelper.showToast(getBaseContext(), "Please check your internet connection.");
                }
            }
        });

        notNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signOutIntent = new Intent(getApplicationContext(), LoginActivity.class);
                // Sends CLEAR_TOP and EXIT true like the profile screen's logout, but clears no
                // session.
                signOutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                signOutIntent.putExtra("EXIT", true);
                startActivity(signOutIntent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.overridePendingTransition (R.anim.anim_slide_in_left,R.anim.anim_slide_out_left);
    }
}
