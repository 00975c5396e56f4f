/*
 * Robolectric tests for MainActivity, checking its WebView setup, its back button, and its choice
 * between loading the site and showing a blocking dialog based on the app-status answer. Each test
 * builds the activity through start(), which keeps the activity and its WebView shadow.
 * start(status) first starts a local HTTPS status server, and the @After hook stops it. idleUntil
 * alternates sleeping with draining the main looper, so work posted back to the main thread runs
 * before the assertions.
 */
package com.talmeria.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import site.AppStatusServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Stays null in tests that never create a server, which is why stopServer checks it first.
     */
    private HttpsServer server;
    private MainActivity activity;
    private ShadowWebView webView;

    @After
    public void stopServer() {
        if (server != null) {
            // Every server binds the same loopback port 443, so each test's server must be stopped
            // before the next one can bind.
            server.stop(0);
        }
    }

    private void start(String status) throws Exception {
        // The server runs before the activity is built, so the status request made during setup
        // can reach it.
        server = AppStatusServer.create(status);
        server.start();
        start();
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    private void idleUntil(BooleanSupplier done) throws Exception {
        // At most 200 rounds of 50 ms, about 10 seconds; on timeout it returns quietly and leaves
        // the caller's assertion to fail.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Runs tasks queued on the main looper, such as results posted back from a background
            // thread.
            shadowOf(getMainLooper()).idle();
        }
    }

    private void assertSiteLoaded() throws Exception {
        idleUntil(() -> webView.getLastLoadedUrl() != null);
        assertEquals("https://app-site.example/", webView.getLastLoadedUrl());
    }

    @Test
    public void opensTheWebViewWithItsSettingsAndBridge() throws Exception {
        // No server is running here, so the status request cannot be answered.
        start();
        var settings = ((WebView) activity.findViewById(R.id.webView)).getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getUserAgentString().endsWith(" JTECH_APP_V1"));
        assertNotNull(webView.getWebViewClient());
        Object bridge = webView.getJavascriptInterface("JTech");
        // getVersion is looked up by reflection on whatever object is registered under the name
        // JTech.
        assertEquals("1.0", bridge.getClass().getMethod("getVersion").invoke(bridge));
    }

    @Test
    public void loadsTheSiteWhenTheStatusCannotBeAsked() throws Exception {
        start();
        assertSiteLoaded();
    }

    @Test
    public void loadsTheSiteWhenOnline() throws Exception {
        start("online");
        assertSiteLoaded();
    }

    @Test
    public void blocksWithADialogForAnotherStatus() throws Exception {
        server = AppStatusServer.create("blocked");
        // The server is bound but not started until this activity is destroyed, so the full wait
        // below must end with no dialog.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        server.start();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A second activity, with the server now answering "blocked".
        start();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shown = shadowOf(dialog);
        assertEquals("Nouvelle version disponible", shown.getTitle());
        assertTrue(shown.getMessage().toString().startsWith("Cette version de NovaApp"));
        assertFalse(shown.isCancelable());
        // While the dialog is shown, nothing has been loaded.
        assertNull(webView.getLastLoadedUrl());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before checking that the activity is finishing.
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadsTheSiteWhenTheAnswerHasNoStatus() throws Exception {
        // A null status makes the server answer {}.
        start(null);
        assertSiteLoaded();
    }

    @Test
    public void backGoesBackInHistoryThenLeaves() {
        start();
        // The shadow returns this value from canGoBack, so the first press only goes back once and
        // the second finishes the activity.
        webView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        webView.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
