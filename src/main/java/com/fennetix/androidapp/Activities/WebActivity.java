package com.fennetix.androidapp.Activities;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.fennetix.androidapp.R;

import data.DataManager;

/**
 * Shows a lock screen's "cs" in a WebView. Opened without "cs" (the add button of
 * LockScreensActivity), it adds a new lock screen through DataManager and shows that one.
 */
public class WebActivity extends AppCompatActivity {

    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        webView = findViewById(R.id.webView);
        String cs = getIntent().getStringExtra("cs");
        if (cs == null) {
            DataManager dataManager = DataManager.getInstance(this);
            cs = dataManager.addLockScreen("Lock screen " + (dataManager.getLockScreens().size() + 1)).cs;
        }
        webView.loadDataWithBaseURL(null, cs, "text/html", "UTF-8", null);
    }
}
