package com.draravia.bishanstory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.draravia.bishanstory.common.ComKeywd;

/**
 * Shows the site's page for the "type" handed in: ComKeywd.WEB_URL/type.html, with comment_id or
 * account_id as a query when given. The site's login page hands the account back through the
 * "app" JavaScript interface.
 */
public class RwdActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rwd);

        WebView webview = findViewById(R.id.web_view);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient());
        webview.addJavascriptInterface(this, "app");
        webview.loadUrl(pageUrl(getIntent()));
    }

    static String pageUrl(Intent it) {
        String url = ComKeywd.WEB_URL + "/" + it.getStringExtra("type") + ".html";
        if (it.hasExtra("comment_id")) {
            url += "?comment_id=" + it.getStringExtra("comment_id");
        } else if (it.hasExtra("account_id")) {
            url += "?account_id=" + it.getStringExtra("account_id");
        }
        return url;
    }

    /**
     * Called by the login page with the account as {"accountinfo":[id]}. RECORDLOGIN 0 lets the
     * member page toast "已登入" once when it shows again.
     */
    @JavascriptInterface
    public void login(String accountinfo) {
        getSharedPreferences("DATA", Activity.MODE_PRIVATE).edit()
                .putString("ACCOUNT_ID", accountinfo)
                .putInt("RECORDLOGIN", 0)
                .commit();
        finish();
    }
}
