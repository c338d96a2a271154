package com.fennetix.androidapp.Services;

import android.app.ActivityManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Resists device admin deactivation while "lku" is true; the returned warning text is shown in
 * every case.
 */
public class MyAdminReceiver extends DeviceAdminReceiver {

    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), MyAdminReceiver.class);
    }


    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {

        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        if(prefs.getBoolean("lku", false)) {
            Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(settingsIntent);

            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Intent settingsQuery = new Intent(Settings.ACTION_SETTINGS);
            List<ResolveInfo> resolves = context.getPackageManager()
                    .queryIntentActivities(settingsQuery, PackageManager.MATCH_DEFAULT_ONLY);
            // If nothing resolves ACTION_SETTINGS, the literal "None found" is passed on as a
            // package name.
            String settingsPackage = resolves.isEmpty() ? "None found" : resolves.get(0).activityInfo.packageName;
            am.killBackgroundProcesses(settingsPackage);


            devicePolicy = (DevicePolicyManager) context
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);

            lockTimer = new Timer();
            lockStartTime = System.currentTimeMillis();
            // First tick runs at once (delay 0), then one every 1000 ms. lockNow fires at about
            // 0–4 s, roughly five times. The first tick at or past 5000 ms cancels the timer.
            lockTimer.schedule(lockTask, FIRST_TICK_DELAY, 1000);
        }

        return "Please Unlock from the app first";
    }

    public static final int FIRST_TICK_DELAY = 0;
    public DevicePolicyManager devicePolicy;
    public Timer lockTimer;
    public long lockStartTime;
    public TimerTask lockTask = new TimerTask() {
        @Override
        public void run() {
            if (System.currentTimeMillis() - lockStartTime < 5000)
                devicePolicy.lockNow();
            else
                lockTimer.cancel();
        }
    };

}
