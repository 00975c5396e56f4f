/*
 * Shows a web site in a WebView only after a status endpoint allows this build. onCreate sets up
 * the WebView and then calls checkAppStatus, which sends one GET through the Volley queue. A
 * status of "online" loads the site, while any other status shows a dialog that can only close the
 * app. A parse error or a network error also loads the site. The queue is created in
 * checkAppStatus and is cancelled and stopped in onDestroy.
 */
package com.talmeria.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    private RequestQueue queue;

 @Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    webView = findViewById(R.id.webView);

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);

    // User-Agent propre à l'application
    String ua = settings.getUserAgentString();
    // Adds a fixed token to the default user agent, so every request the page makes carries it.
    settings.setUserAgentString(ua + " JTECH_APP_V1");

    // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to an
    // external browser.
    webView.setWebViewClient(new WebViewClient());

    // Interface exposée au JavaScript de la page
    webView.addJavascriptInterface(new Object() {
        // Without this annotation, the page's JavaScript could not call the method as
        // JTech.getVersion(), and the method always returns "1.0".
        @JavascriptInterface
        public String getVersion() {
            return "1.0";
        }
    }, "JTech");

    // The WebView stays blank until this request answers, because the only loadUrl calls are in
    // its callbacks.
    checkAppStatus();
}

private void checkAppStatus() {

    String url = "https://app-site.example/wp-json/jtech/v1/app-status";

    // onDestroy uses this queue, so the queue must exist before the activity can be destroyed,
    // which onCreate ensures.
    queue = Volley.newRequestQueue(this);

    JsonObjectRequest request = new JsonObjectRequest(
            Request.Method.GET,
            url,
            null,

            response -> {
                try {
                    // If "status" is missing, this throws, and the catch below loads the site
                    // anyway.
                    String status = response.getString("status");

                    // The check ignores case, so "ONLINE" passes, but any other value, including
                    // an empty one, blocks the app.
                    if ("online".equalsIgnoreCase(status)) {
                        // APP AUTORISÉE
                        webView.loadUrl("https://app-site.example/");
                    } else {
                        // APP BLOQUÉE
                        new AlertDialog.Builder(this)
                                .setTitle("Nouvelle version disponible")
                                .setMessage(
                                        "Cette version de NovaApp n'est plus supportée.\n\n" +
                                        "Veuillez installer la nouvelle version."
                                )
                                .setCancelable(false)
                                .setPositiveButton("Fermer", (dialog, which) ->
                                        finishAffinity()
                                )
                                .show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // fallback
                    webView.loadUrl("https://app-site.example/");
                }
            },

            error -> {
                // API KO → fallback
                webView.loadUrl("https://app-site.example/");
            }
    );

    queue.add(request);
}

@Override
protected void onDestroy() {
    // Cancelling every pending request stops a late callback from touching a destroyed WebView.
    queue.cancelAll(request -> true);
    queue.stop();
    super.onDestroy();
}

// Gestion bouton retour Android
@Override
public void onBackPressed() {
    // Back first steps through the page history, and the activity's own back handling runs only
    // when that history is empty.
    if (webView.canGoBack()) {
        webView.goBack();
    } else {
        super.onBackPressed();
    }
 }
}
