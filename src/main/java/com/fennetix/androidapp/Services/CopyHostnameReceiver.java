package com.fennetix.androidapp.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.solvinix.DnsGuidanceUtils;
import app.solvinix.SecurePrefs;

/**
 * The setup notification's action: copies the cached hostname again and opens the Private DNS
 * settings screen.
 */
public class CopyHostnameReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String hostname = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("dot_hostname_cache", "");
        if (hostname.isEmpty()) {
            hostname = SecurePrefs.getSecurePrefs(context).getString("pdv", "");
        }
        if (hostname.isEmpty()) {
            // The hostname the app armed for Private DNS
            hostname = MyAccessibilityService.dotValue.get();
        }
        if (!hostname.isEmpty()) {
            DnsGuidanceUtils.copyHostnameToClipboard(context, hostname);
        }
        Intent settings = MyAccessibilityService.settingsIntent();
        settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(settings);
    }
}
