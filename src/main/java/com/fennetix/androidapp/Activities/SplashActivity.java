/*
 * Runs the launch screen: it sets up file logging with size-based rotation, moves two stored keys
 * from plain to encrypted preferences, replaces the process-wide network callback, shows the app
 * version, stops any running VPN service, and then picks one of four SplashNavigator kinds to run
 * after one second. Logger and listener state live in static fields of AppLogger and
 * DnsGuidanceUtils, so later launches in the same process see what earlier launches set. The route
 * depends on the onboarding flag and filtering mode in the "prefs" file, and on whether the system
 * still holds VPN consent.
 */
package com.fennetix.androidapp.Activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.fennetix.androidapp.R;
import com.fennetix.androidapp.vpn.MainVpnService;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import app.ui.listeners.SplashNavigator;

import app.solvinix.AppLogger;
import app.solvinix.SecurePrefs;
import app.solvinix.DnsGuidanceUtils;
import app.solvinix.DnsStateListener;

@SuppressLint("CustomSplashScreen")
public class SplashActivity extends AppCompatActivity {

    public static final int REQUEST_NONE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Initialize file-based logger (no-op if already initialized)
        Context appContext = getApplicationContext();
        // The static flag guards the whole block, so within one process the level is read and the
        // log file chosen only on the first launch; the level defaults to 3, which the mapping
        // below prints as INFO.
        if (!AppLogger.fileLoggingEnabled) {
            AppLogger.level = appContext.getSharedPreferences("prefs", MODE_PRIVATE).getInt("log_level", 3);
            File logDir = new File(appContext.getFilesDir(), "logs");
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            AppLogger.logFile = new File(logDir, "fennetix.log");
            if (AppLogger.logFile.exists() && AppLogger.logFile.length() > 2097152L) {
                // Rotate the log once it exceeds 2 MB
                File rotated = new File(logDir, "fennetix.log.1");
                // Only one older generation is kept: any existing .1 file is deleted so that
                // renameTo can take its name.
                if (rotated.exists()) {
                    rotated.delete();
                }
                AppLogger.logFile.renameTo(rotated);
                // Logging is pointed back at the base name, which no longer exists after the
                // rename, so new output starts a fresh file.
                AppLogger.logFile = new File(logDir, "fennetix.log");
            }
            AppLogger.fileLoggingEnabled = true;
            int level = AppLogger.level;
            // Example: a stored log_level of 4 logs "level: DEBUG"; any value outside 1 to 4
            // prints UNKNOWN.
            AppLogger.info("Logger", "CbLogger initialized \u2014 level: ".concat(
                    level == 1 ? "ERROR" : level == 2 ? "WARN" : level == 3 ? "INFO" : level == 4 ? "DEBUG" : "UNKNOWN"));
        }

        // One-time migration: move sensitive keys from plain SharedPreferences to
        // encrypted storage. Safe to run on every launch — skips keys that
        // have already been migrated (the SharedPreferences entry is removed on first run).
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences securePrefs = SecurePrefs.getSecurePrefs(this);
        String[] keys = {"ac", "pdv"};
        SharedPreferences.Editor secureEditor = securePrefs.edit();
        SharedPreferences.Editor plainEditor = prefs.edit();
        boolean migrated = false;
        for (String key : keys) {
            String value = prefs.getString(key, null);
            // A key moves only when the plain store has it and the encrypted store does not; if
            // both stores hold it, nothing is copied and the plain entry stays.
            if (value != null && securePrefs.getString(key, null) == null) {
                secureEditor.putString(key, value);
                plainEditor.remove(key);
                AppLogger.info("SecurePrefs", "Migrated key '" + key + "' to encrypted storage");
                migrated = true;
            }
        }
        // Both editors are applied only when at least one key moved, with the encrypted write
        // first, so a launch with nothing to move writes nothing.
        if (migrated) {
            secureEditor.apply();
            plainEditor.apply();
        }

        // Register with DNS state listener to be notified of state transitions
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // The listener is kept in a static field. Unregistering the previous one before
            // creating a new one keeps repeated launches from stacking callbacks, and
            // ConnectivityManager throws IllegalArgumentException for a callback it no longer
            // holds.
            if (DnsGuidanceUtils.dnsStateListener != null) {
                try { cm.unregisterNetworkCallback(DnsGuidanceUtils.dnsStateListener); } catch (IllegalArgumentException ignored) { /* already unregistered */ }
            }

            DnsGuidanceUtils.dnsStateListener = new DnsStateListener();
            cm.registerNetworkCallback(new NetworkRequest.Builder().build(), DnsGuidanceUtils.dnsStateListener);
        }

        // Set status bar color
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.BLACK);

        // Version
        TextView version = findViewById(R.id.version);
        // This value is shown only when the package lookup fails.
        String appVersion = "1.0";
        try {
            PackageInfo pkg = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pkg.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.errorWithCause("Splash", "Could not get version name", e);
        }
        version.append(" " + appVersion);
        AppLogger.info("Splash", "App started, version " + appVersion);

        // Always clear any stale VPN session before routing the user anywhere.
        stopService(new Intent(this, MainVpnService.class));
        AppLogger.info("Splash", "Cleared stale VPN on startup (mode="
                + getSharedPreferences("prefs", MODE_PRIVATE)
                        .getString("filtering_mode", "private_dns") + ")");

        // Route based on onboarding status; check for sideloaded installation
        if (getSharedPreferences("prefs", MODE_PRIVATE).getInt("isFirstTime", -1) == 1) {
            // VpnService.prepare returns a non-null Intent while the user has not granted VPN
            // consent, so kind 0 is chosen only when vpn mode is set and consent is missing.
            if ("vpn".equals(getSharedPreferences("prefs", MODE_PRIVATE).getString("filtering_mode", "private_dns")) && VpnService.prepare(this) != null) {
                // VPN mode is configured but system consent is not currently held —
                // route to an explicit prompt instead of a failing auto-start.
                AppLogger.warn("Splash", "VPN mode configured but consent not held — routing to VpnSwitchingActivity instead of a failing auto-start");
                // Each branch posts a SplashNavigator on the main looper with a one-second delay;
                // this activity is not finished here.
                new Handler(Looper.getMainLooper()).postDelayed(new SplashNavigator(SplashActivity.this, 0), 1_000L);
            } else {
                new Handler(Looper.getMainLooper()).postDelayed(new SplashNavigator(SplashActivity.this, 1), 1_000L);

            }
        } else {
            // This branch is reached when isFirstTime is unset (read as -1) or holds any value
            // other than 1; the sideload check then picks kind 2 or kind 3.
            if (DnsGuidanceUtils.isSideloaded(this)) {
                new Handler(Looper.getMainLooper()).postDelayed(new SplashNavigator(SplashActivity.this, 2), 1_000L);
            } else {
                new Handler(Looper.getMainLooper()).postDelayed(new SplashNavigator(SplashActivity.this, 3), 1_000L);
            }
        }
    }

}
