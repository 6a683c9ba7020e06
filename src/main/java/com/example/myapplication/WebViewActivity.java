/*
 * Shows the management portal in a WebView that fills the screen. It loads the server URL from the
 * starting intent and sends a Basic Authorization header built from its base64Encode extra. Its
 * single menu action clears the stored account and both passwords from the "serverInfo"
 * preferences but keeps the server. It then reports RESULT_OK and closes, so the activity that
 * started it for a result can react.
 */
package com.example.myapplication;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // the portal's own links stay inside the WebView
        webView.setWebViewClient(new WebViewClient());

        // Needs the intent's extras, server and base64Encode; with no bundle at all this throws.
        Bundle bundle = getIntent().getExtras();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Basic " + bundle.getString("base64Encode"));
        webView.loadUrl(bundle.getString("server"), headers);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.logout).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // logout: forget the sign-in, keep the server, and let MainActivity show the login page
        getSharedPreferences("serverInfo", Context.MODE_PRIVATE).edit()
                .remove("Account").remove("Password").remove("EncryptPassword").apply();
        setResult(RESULT_OK);
        finish();
        return true;
    }
}
