/*
 * Shows the signed-in user's stored profile and lets them change the contact number and profile
 * picture. onCreate needs a "techid" preference. Without it, the session is cleared and
 * LoginActivity opens; with it, the fields are filled from preferences, ImageDownloadTask fetches
 * the current image and the listeners are attached. A contact change goes through submitContact
 * and ContactUpdateTask. An image pick returns with request code 3. onActivityResult then uploads
 * the file directly with ProfileImageSaveTask when no crop activity exists. Otherwise it launches
 * a crop with request code 2, whose bitmap is Base64-encoded and sent by ProfileImageUploadTask. A
 * successful upload stores the returned image name under "techimg".
 */
package com.quavaren.inteccommunication;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import util.ApiHelper;

import com.quavaren.dispatchsupportcx.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MyprofileActivity extends AppCompatActivity {
    final Context context = this;
    Button updateButton;
    /**
     * Content URI of the picked image, set in onActivityResult just before tryCropIntent reads it.
     */
    private Uri imageUri;
    /**
     * Set once in onCreate; logout passes this value as LogoutTechid even though it clears the
     * session first.
     */
    String techId = "";
    String extraText = "";
    /**
     * Decoding and Downloading the image from the server
     */
    private class ImageDownloadTask extends AsyncTask<String, Object, Bitmap> {
        ImageView imageView;
        public ImageDownloadTask(ImageView imageView) {
            this.imageView = imageView;
        }
        /**
         * Runs off the main thread; only the first URL is used.
         */
        @Override
        protected Bitmap doInBackground(String... urls) {
            return downloadBitmap(urls);
        }
        /**
         * Runs back on the main thread, which is why the ImageView can be updated here.
         */
        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }
        /**
         * A malformed URL, network error or undecodable data leaves bitmap null. showBitmap then
         * sets a null bitmap, which clears the view rather than keeping an earlier image.
         */
        protected Bitmap downloadBitmap(String... urls) {
            Bitmap bitmap = null;

            String urldisplay = urls[0];
            try {
                URL url = new URL(urldisplay);

                InputStream in = url.openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            }catch (Exception e) {

            }
            return bitmap;
        }
        protected void showBitmap(Bitmap result) {
            this.imageView.setImageBitmap(result);
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * later reads in this process see the new value.
     */
    private void savePreference (String keyField, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        preferences.edit().putString(keyField, value).apply();
    }

    /**
     * Asks the crop activity for a scaled 200x200 square returned inline as a "data" bitmap. It
     * then launches a copy explicitly on the first activity found by the crop query, using request
     * code 2 so onActivityResult routes the result to the upload path. Needs imageUri set and list
     * non-empty. Any exception is swallowed, in which case no crop starts and nothing is uploaded.
     */
    private void tryCropIntent(Intent intent, int size, List list, ArrayList cropOptions)
    {
        try {
            intent.setData(imageUri);
            intent.putExtra("outputX", 200);
            intent.putExtra("outputY", 200);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", true);
            Intent i=new Intent(intent);
            ResolveInfo res=(ResolveInfo) list.get(0);
            i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            startActivityForResult(i, 2);
        }catch (Exception e){
        }
    }

    /**
     * Sends the updated contact number of the user to the server
     *
     * @param techID id of the user
     * @param userContact new contact number
     */
    public void submitContact (String techID, String userContact) {
        // The contact is trimmed and passed through ApiHelper.encode before it joins the query, so
        // " 555 0101 " is sent as the encoded form of "555 0101".
        String taskUrl = "?id=9093&contact=" + ApiHelper.encode(userContact.trim()) + "&tid=" + techID;
        // Base URL and query travel separately and reach ApiHelper.fetch as urls[0] and urls[1].
        new ContactUpdateTask().execute(ApiHelper.baseUrl, taskUrl);
    }

    /**
     * Background task for updating contact of the user
     */
    private class ContactUpdateTask extends AsyncTask<String, Object, String> {

        /**
         * Built with the activity as its context when the task is created, shown in onPreExecute
         * and dismissed in handleUpdateResult.
         */
        private ProgressDialog progressDialog = new ProgressDialog(MyprofileActivity.this, R.style.MyTheme);

        protected String updateContact(String... urls) {
            return(ApiHelper.fetch(urls[0], urls[1]));
        }

        protected void handleUpdateResult (String updateResult) {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            // The reply "no" or an empty string means failure. Any other text counts as success,
            // and the contact then in the field is saved under "contact" so onCreate shows it next
            // time.
            if (updateResult.equals("no") || TextUtils.isEmpty(updateResult)) {
                ApiHelper.showToast(getBaseContext(), "Please try again.");
            } else {
                EditText contactText = findViewById(R.id.techcontact);
                String contact = contactText.getText().toString();
                savePreference("contact", contact);
                ApiHelper.showToast(getBaseContext(), "Profile updated successfully");
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            return updateContact(urls);
        }

        @Override
        protected void onPostExecute(String result) {
            handleUpdateResult(result);
        }

        /**
         * Runs on the main thread before doInBackground. Outside touches can't dismiss the
         * spinner, so it stays until the result handler closes it.
         */
        @Override
        protected void onPreExecute() {
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.show();
        }
    }

    /**
     * Background task for uploading profile picture
     */
    private class ProfileImageUploadTask extends AsyncTask<String, Object, String> {
        private ProgressDialog progressDialog = new ProgressDialog(MyprofileActivity.this, R.style.MyTheme);
        String responseString="";

        /**
         * urls[0] is the Base64 PNG built in onActivityResult; it is sent with type=1 and the
         * stored techid.
         */
        protected String saveImage(String... urls) {
            String techID = ApiHelper.getPreference("techid", getApplicationContext());
            responseString = ApiHelper.uploadImage(ApiHelper.baseUrl + "?id=9098&type=1&tid=" + techID, urls[0], getBaseContext());
            return(responseString);
        }

        protected void handleSaveResult (String saveResult) {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            // Only the exact reply "error" means failure; anything else is taken as the new image
            // name. The view isn't reloaded because the cropped bitmap is already on screen.
            if (saveResult.equals("error")) {
                ApiHelper.showToast(getBaseContext(), "Please try again.");
            } else {
                ApiHelper.showToast(getBaseContext(), "Profile image saved successfully.");
                savePreference("techimg", saveResult);
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            return saveImage(urls);
        }

        @Override
        protected void onPostExecute(String result) {
            handleSaveResult(result);
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.show();
        }
    }

    /**
     * Background task for saving profile picture
     */
    private class ProfileImageSaveTask extends AsyncTask<String, Object, String> {
        private ProgressDialog progressDialog = new ProgressDialog(MyprofileActivity.this, R.style.MyTheme);
        String responseString="";

        /**
         * urls[0] is the local picture path and urls[1] the upload URL, and they are passed to
         * uploadFile the other way round, URL first.
         */
        protected String saveImage(String... urls) {
            responseString = ApiHelper.uploadFile(urls[1], urls[0], getBaseContext());
            return(responseString);
        }

        protected void handleSaveResult (String saveResult) {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            // Two failure replies are told apart, "nofile" and "error". On success the returned
            // name is stored and the picture is fetched again; a reply of "42.png" loads
            // imageBaseUrl + "/techimages/42.png".
            if (saveResult.equals("nofile")) {
                ApiHelper.showToast(getBaseContext(), "Please try after some time.");
            } else if (saveResult.equals("error")) {
                ApiHelper.showToast(getBaseContext(), "Please try again.");
            } else {
                ApiHelper.showToast(getBaseContext(), "Profile image saved successfully.");
                savePreference("techimg", saveResult);

                new ImageDownloadTask(findViewById(R.id.profileimg)).execute(ApiHelper.imageBaseUrl + "/techimages/" + saveResult);
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            return saveImage(urls);
        }

        @Override
        protected void onPostExecute(String result) {
            handleSaveResult(result);
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick or crop ends here, leaving the shown image and the
        // preferences untouched.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Request code 2 is the crop started by tryCropIntent; its "return-data" extra makes the
        // cropped bitmap arrive under "data".
        if (requestCode == 2) {
            Bundle bundle=data.getExtras();
            if(bundle!=null) {
                Bitmap photo = bundle.getParcelable("data");
                ImageView image=findViewById(R.id.profileimg);
                image.setImageBitmap(photo);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect. Base64.DEFAULT inserts
                // a line break every 76 characters of output.
                photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
                new ProfileImageUploadTask().execute(encodedImage);
            }
        } else if (requestCode == 3) {
            ArrayList cropOptionsList = new ArrayList();
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setType("image/*");
            // Lists the installed activities that answer the crop action; an empty list means
            // direct upload, otherwise the picture is cropped first.
            List list = getPackageManager().queryIntentActivities(intent, 0);
            int size = list.size();
            // With no crop activity, the picked file is uploaded as-is: ApiHelper.getImagePath
            // resolves a path from the result, and ProfileImageSaveTask posts it with type=2.
            if (size == 0) {
                String picturePath = ApiHelper.getImagePath(resultCode, data, getBaseContext());
                String techID = ApiHelper.getPreference("techid", getApplicationContext());
                new ProfileImageSaveTask().execute(picturePath, (ApiHelper.baseUrl + "?id=9098" + "&type=2" + "&tid=" + techID));
            } else {
                // Kept in the field because tryCropIntent reads imageUri rather than taking it as
                // an argument.
                imageUri = data.getData();
                tryCropIntent(intent, size, list, cropOptionsList);
            }
        }
    }

    /**
     * Edit screen is dispelayed with techname, techID, techImage, techconatact
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myprofile);

        final EditText userContact = findViewById(R.id.techcontact);
        final EditText userID = findViewById(R.id.techid);
        final EditText userName = findViewById(R.id.techname);

        TextView headerText = findViewById(R.id.headertext);
        final ImageView profileImage = findViewById(R.id.profileimg);
        updateButton = findViewById(R.id.buttonupdate);

        // ID and name are display-only; only the contact field can be edited.
        userID.setEnabled(false);
        userName.setEnabled(false);

        techId = ApiHelper.getPreference("techid", getApplicationContext());

        // Without a stored techid nothing else is set up: the session is cleared and the login
        // screen is started.
        if (techId == null || TextUtils.isEmpty(techId)) {
            ApiHelper.clearSession(getApplicationContext());

            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {

            String contact = ApiHelper.getPreference("contact", getApplicationContext());
            String techName = ApiHelper.getPreference("techname", getApplicationContext());
            userContact.setText(contact);
            userID.setText(techId);
            userName.setText(techName);
            headerText.setText("Welcome "+techName+"!");

            // techimg holds the image name the server returned on the last successful upload,
            // appended below to imageBaseUrl + "/techimages/".
            String techImage = ApiHelper.getPreference("techimg", getApplicationContext());

            /* Setting up the profile image*/
            new ImageDownloadTask(findViewById(R.id.profileimg)).execute(ApiHelper.imageBaseUrl + "/techimages/" + techImage);

            /* Contact Update button listener */
            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The network check runs before validation, so an offline user sees the
                    // connection message even with an empty field.
                    if (isNetworkAvailable()) {
                        String userContactNumber = userContact.getText().toString();

                        // An empty field stops here. The techid is read from preferences again at
                        // click time rather than taken from the techId field.
                        if (TextUtils.isEmpty(userContactNumber) || userContactNumber == null) {
                            ApiHelper.showToast(getBaseContext(), "Please enter phone number");
                            return;
                        }
                        String techID = ApiHelper.getPreference("techid", getApplicationContext());
                        submitContact(techID, userContactNumber);
                    } else {
                        ApiHelper.showToast(getBaseContext(), "Please check your internet connection.");
                    }
                }
            });

            /* Profile image update button listener */
            profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chosen image comes back to onActivityResult with request code 3.
                    if (v.equals(profileImage)) {
                        Intent chooseImageIntent = new Intent();
                        chooseImageIntent.setType("image/*");
                        chooseImageIntent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(chooseImageIntent, "Complete action using"), 3);
                    }
                }
            });

            /* Add Dispatch button to return to home page */
            FloatingActionButton button = new FloatingActionButton.Builder(this)
                    .setDrawable(getResources().getDrawable(R.drawable.add))
                    .setColor(Color.WHITE)
                    .setGravity(Gravity.BOTTOM | Gravity.RIGHT)
                    .setMargins(0, 0, 10, 10)
                    .build();

            // Opens WebviewActivity with goto=home on top of this screen.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MyprofileActivity.this, WebviewActivity.class);
                    intent.putExtra("goto", "home");
                    MyprofileActivity.this.startActivity(intent);
                }
            });
        }
    }

    /**
     * Checking if the network connection is available, without which some features will not work.
     *
     * @return true when an active network is connected
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)  getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Menu options
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.myprofile, menu);
        // Returning true makes the inflated menu display.
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each recognised item opens one screen and returns true; any other id goes to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.Home:
                Intent intent = new Intent(this, WebviewActivity.class);
                startActivity(intent);
                return true;
            case R.id.changepassword:
                Intent intentPassChange = new Intent(this, ChangePswdActivity.class);
                startActivity(intentPassChange);
                return true;
            case R.id.NotifySettings:
                Intent notificationSettingsIntent = new Intent(this, NotificationSettingsActivity.class);
                startActivity(notificationSettingsIntent);
                return true;
            case R.id.feedback:
                Intent feedbackIntent = new Intent(this, FeedBackActivity.class);
                startActivity(feedbackIntent);
                return true;
            case R.id.logout:
                // Clears the stored session and every web view cookie before opening LoginActivity
                // with EXIT true and the techId read in onCreate.
                ApiHelper.clearSession(getApplicationContext());
                CookieManager.getInstance().removeAllCookie();
                Intent signOutIntent = new Intent(getApplicationContext(), LoginActivity.class);
                // CLEAR_TOP finishes any activities above an existing LoginActivity in the task.
                signOutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                signOutIntent.putExtra("EXIT", true);
                signOutIntent.putExtra("LogoutTechid", techId);
                startActivity(signOutIntent);
                return true;
            case R.id.menu_preferences:
                Intent preferencesIntent = new Intent(this, RegisterGMS.class);
                startActivity(preferencesIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Screen animations
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including returns from other screens, so the slide animation plays
        // each time this screen becomes visible.
        this.overridePendingTransition (R.anim.anim_slide_in_left,R.anim.anim_slide_out_left);
    }
}
