/*
 * Checks WebviewActivity against the shared server. The tests cover which page it loads for the
 * intent's extras, how its WebViewClient keeps own-site links inside and sends others out, the
 * back-button exit rule, the JavaScript bridge registered as Android, and cookie clearing on
 * logout. Each test starts signed in as T100 with a fresh screen. Results are read from
 * Robolectric shadows: the WebView's last loaded URL, the next started intent, and the latest
 * toast or dialog.
 */
package com.quavaren.inteccommunication;

import static com.quavaren.inteccommunication.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavaren.dispatchsupportcx.R;

import dispatchstub.DispatchServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import util.ApiHelper;

@RunWith(RobolectricTestRunner.class)
public class WebviewTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private DispatchServer server;
    private WebviewActivity screen;
    private WebView webView;

    @Before
    public void openTheWebView() throws Exception {
        server = TestSupport.startServer();
        signIn();
        screen = open(WebviewActivity.class);
        webView = screen.findViewById(R.id.webView1);
    }

    /**
     * Opens a second screen whose extra key is the given name, with the value home for goto and
     * the key itself otherwise, plus ChatID 42. It returns the loaded URL minus pageBaseUrl, so
     * gcm gives notification.htm.
     */
    private String pageOpenedWith(String extra) {
        Intent intent = new Intent(app, WebviewActivity.class).putExtra(extra, extra.equals("goto") ? "home" : extra);
        WebView view = open(WebviewActivity.class, intent.putExtra("ChatID", "42")).findViewById(R.id.webView1);
        return shadowOf(view).getLastLoadedUrl().substring(ApiHelper.pageBaseUrl.length());
    }

    /**
     * The object the screen registered as a JavaScript interface under the name Android; the cast
     * fails if it has another type.
     */
    private WebviewActivity.JsBridge bridge() {
        return (WebviewActivity.JsBridge) shadowOf(webView).getJavascriptInterface("Android");
    }

    private static File file(String name, byte[] content) throws Exception {
        // Each file gets its own temporary directory, so the same name can be used twice without a
        // clash.
        File file = new File(Files.createTempDirectory("picked").toFile(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void opensHomeOrThePageItsExtrasAskFor() {
        // The default screen, opened with no extras, loads home with id 9092 and the signed-in
        // tech id.
        assertEquals(ApiHelper.pageBaseUrl + "home.aspx?id=9092&tid=T100", shadowOf(webView).getLastLoadedUrl());
        assertEquals("notification.htm", pageOpenedWith("gcm"));
        assertEquals("Chat.html?ChatID=42", pageOpenedWith("chat"));
        assertEquals("received_chat.html?ChatID=42", pageOpenedWith("receivedchat"));
        assertEquals("LeadershipApproval.htm", pageOpenedWith("leadership"));
        assertEquals("teamnotification.htm", pageOpenedWith("gcmteamnotify"));
        assertEquals("LogRequest.aspx?id=9092&tid=T100", pageOpenedWith("goto"));
    }

    @Test
    public void withNoTechIdItOpensSignIn() {
        // With the session cleared there is no tech id, so the screen finishes itself and starts
        // sign-in.
        ApiHelper.clearSession(app);
        assertTrue(open(WebviewActivity.class).isFinishing());
        assertEquals(LoginActivity.class.getName(), screenName(nextScreen()));
    }

    @Test
    public void ownSitePagesStayInsideAndOthersOpenOutside() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Upper-casing everything except the scheme checks that the own-site match ignores case.
        String ownPage = ApiHelper.siteUrl.toUpperCase().replace("HTTP:", "http:") + "Jobs.aspx?id=1";
        client.shouldOverrideUrlLoading(webView, ownPage);
        assertEquals(ownPage, shadowOf(webView).getLastLoadedUrl());
        // An own-site page loads in the WebView and starts no other screen.
        assertNull(nextScreen());
        // A web link to another host and a mailto link both leave as ACTION_VIEW intents that
        // carry the link as data.
        for (String other : new String[] {"https://maps.example.org/route", "mailto:dispatch@example.org"}) {
            client.shouldOverrideUrlLoading(webView, other);
            Intent outside = nextScreen();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals(Uri.parse(other), outside.getData());
        }
        // The outside links did not replace the page shown in the WebView.
        assertEquals(ownPage, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aPagesEndShowsItAndAPageErrorOpensTheNoNetworkScreen() {
        // Until a page finishes, a progress dialog shows and the WebView stays hidden.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, ApiHelper.pageBaseUrl + "home.aspx");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, webView.getVisibility());
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", ApiHelper.pageBaseUrl);
        assertEquals(NoNetworkActivity.class.getName(), screenName(nextScreen()));
    }

    @Test
    public void backGoesBackThenTwiceWithinThreeSecondsSignsOut() {
        // Two history entries let the first back press go back instead of counting toward exit.
        shadowOf(webView).pushEntryToHistory(ApiHelper.pageBaseUrl + "home.aspx");
        shadowOf(webView).pushEntryToHistory(ApiHelper.pageBaseUrl + "Jobs.aspx");
        screen.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // With no history left, this press only shows the exit warning.
        screen.onBackPressed();
        assertEquals("Press back again to exit.", toast());
        // Moving the clock on three seconds makes the next press a first press again, so it only
        // warns and starts nothing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        screen.onBackPressed();
        assertNull(nextScreen());
        // A second press within the window starts LoginActivity with EXIT set to true.
        screen.onBackPressed();
        Intent signOut = nextScreen();
        assertEquals(LoginActivity.class.getName(), screenName(signOut));
        assertTrue(signOut.getBooleanExtra("EXIT", false));
    }

    @Test
    public void thePickedJobImageGoesBackToThePage() throws Exception {
        // The chooser's result comes back with request code 302, and the page gets back the job id
        // J7 that was given here.
        bridge().SelectImageFromGalery("J7");
        assertEquals(Intent.ACTION_CHOOSER, nextScreen().getAction());
        File picture = file("job.png", ProfileTest.png());
        screen.onActivityResult(302, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // For an image, the page receives its path, the job id and the file name.
        assertEquals("javascript:GetJobImagePath('" + picture.getPath() + "','J7','job.png')", shadowOf(webView).getLastLoadedUrl());

        // A one-byte file that is not an image gives notimage, with an empty id and name.
        screen.onActivityResult(302, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("notes.txt", new byte[1]))));
        assertEquals("javascript:GetJobImagePath('notimage','','')", shadowOf(webView).getLastLoadedUrl());

        File big = file("big.png", new byte[0]);
        try (RandomAccessFile sized = new RandomAccessFile(big, "rw")) {
            // A file of exactly 5 * 1024 * 1024 = 5,242,880 bytes already gets the size toast, so
            // that size itself is refused.
            sized.setLength(5 * 1024 * 1024);
        }
        screen.onActivityResult(302, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
        assertEquals("file size is greater than 5mb.", toast());
    }

    @Test
    public void thePageUploadsEachJobImage() throws Exception {
        String first = file("a.png", ProfileTest.png()).getPath();
        String second = file("b.png", ProfileTest.png()).getPath();
        // Paths are joined with |, both images are stored under J7, and the reply is the name
        // stored last.
        String reply = bridge().UploadJobImages(first + "|" + second, "J7");
        assertEquals(2, server.jobImages.get("J7").size());
        assertEquals(server.jobImages.get("J7").get(1), reply);
        // The empty path before the | is skipped, so only one image is stored for J8.
        bridge().UploadJobImages("|" + second, "J8");
        assertEquals(1, server.jobImages.get("J8").size());
    }

    @Test
    public void thePageRedirectsToastsAndOpensTheDownload() {
        bridge().RedirectMyProfile();
        assertEquals(MyprofileActivity.class.getName(), screenName(nextScreen()));
        bridge().showToast("Job saved");
        assertEquals("Job saved", toast());
        bridge().DownLoadApp();
        Intent download = nextScreen();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://dispatch.example/IMTool.apk", download.getDataString());
        // Signing out from the page empties techid and starts RegisterGMS, not LoginActivity.
        bridge().RedirectLogin();
        assertEquals("Please Login to continue.", toast());
        assertEquals("", ApiHelper.getPreference("techid", app));
        assertEquals(RegisterGMS.class.getName(), screenName(nextScreen()));
    }

    @Test
    public void logoutExpiresTheSitesCookiesAndRemovesThem() {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(ApiHelper.siteUrl, "ASP.NET_SessionId=abc");
        cookies.setCookie(ApiHelper.siteUrl, "auth=token=x");
        // Each of the site's cookies is rewritten as name=-1; for auth=token=x only the part
        // before the first = is kept as the name.
        WebviewActivity.clearCookies(ApiHelper.siteUrl, cookies, CookieSyncManager.createInstance(app));
        assertEquals(Set.of("ASP.NET_SessionId=-1", "auth=-1"), new HashSet<>(Arrays.asList(cookies.getCookie(ApiHelper.siteUrl).split("; "))));
        // Logout from the menu removes the site's cookies entirely and opens sign-in.
        shadowOf(screen).clickMenuItem(R.id.logout);
        assertNull(cookies.getCookie(ApiHelper.siteUrl));
        assertEquals(LoginActivity.class.getName(), screenName(nextScreen()));
    }
}
