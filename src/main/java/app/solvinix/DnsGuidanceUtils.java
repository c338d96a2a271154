/*
 * Static helpers for a DNS filtering app. They cover PIN hashing and checking in
 * SharedPreferences, downloading an update file with checksum checks, and status checks and
 * launchers for the accessibility service and the device admin. They also guide the user to set
 * Private DNS by hand through a toast, a notification and the clipboard. showManualDnsGuidance
 * drives the guidance: it decides whether to copy the hostname, builds the text with
 * buildGuidanceMessage and then posts it through showSetupNotification. PIN state lives in the
 * preference keys "pinCode_hash", "pinCode_salt" and a legacy plain "pw"; verifyPinCode moves
 * older forms to the PBKDF2 form through storePinCode when a PIN matches.
 */
package app.solvinix;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.tasks.ClipboardClearTask;
import app.ui.layout.SwitchRunnable;
import app.ui.listeners.UpdateResponseListener;

import com.fennetix.androidapp.Activities.PermissionAccessibilityActivity;
import com.fennetix.androidapp.R;
import com.fennetix.androidapp.Services.MyAccessibilityService;
import com.fennetix.androidapp.Services.MyAdminReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Abstract and made only of static members, so it works as a holder and is not instantiated.
 */
public abstract class DnsGuidanceUtils {

    private static final String TAG = "Utils";
    /**
     * Public mutable statics shared with the rest of the app; no method in this class reads or
     * writes them.
     */
    public static boolean privateDnsActive;
    public static String lastHostname;
    public static DnsStateListener dnsStateListener;
    public static UpdateCallback updateListener;
    public static ActionCallback dnsGuidanceCallback;

    /**
     * Exact package names; compared whole, unlike the prefix list below.
     */
    public static final String[] SETTINGS_PACKAGE_NAMES = {
            "com.android.settings",
            "com.samsung.android.settings",
            "com.samsung.accessibility",
    };

    /**
     * Each prefix ends in a dot, so it matches class or component names inside these packages but
     * not a different package whose name merely starts with the same text.
     */
    public static final String[] SETTINGS_PACKAGE_PREFIXES = {
            "com.android.settings.",
            "com.samsung.android.settings.",
            "com.samsung.accessibility.",
    };

    /**
     * Returns true as soon as any non-blank candidate, trimmed, equals a trimmed non-null value
     * while ignoring case; for example values {" Private DNS "} and candidates {"private dns"}
     * give true. A null candidate array gives false, blank candidates are skipped so they never
     * match a blank value, and values itself must not be null.
     */
    public static boolean containsAnyIgnoreCase(Set<String> values, String[] candidates) {
        if (candidates == null) return false;
        for (String candidate : candidates) {
            if (candidate == null) continue;
            String normalized = candidate.trim();
            if (normalized.isEmpty()) continue;
            for (String v : values) {
                if (v == null) continue;
                if (v.trim().equalsIgnoreCase(normalized)) return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when the device runs API 33 or later, the recorded installer is not the
     * store package checked below, and the accessibility service is off; every other case gives
     * false.
     */
    public static boolean isSideloaded(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return false;
        }
        String installer = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo info = ctx.getPackageManager().getInstallSourceInfo(ctx.getPackageName());
                installer = info.getInstallingPackageName();
            } else {
                installer = ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
            }
        } catch (Exception ignored) {
        }
        if ("com.android.vending".equals(installer)) {
            return false;
        }
        return !isAccessibilityServiceEnabled(ctx);
    }

    /**
     * A null or empty PIN removes all three keys, leaving no PIN set (hasPinOrPassword then
     * returns false). Otherwise it draws a fresh 16-byte random salt, stores it as 32 hex
     * characters and stores the PBKDF2 hash made from that hex text. It also drops the plain "pw"
     * value so it cannot outlive the hashed one. apply() writes in the background.
     */
    public static void storePinCode(SharedPreferences sharedPref, String pinCode) {
        if (pinCode == null || pinCode.isEmpty()) {
            sharedPref.edit()
                    .remove("pinCode_hash")
                    .remove("pinCode_salt")
                    .remove("pw")
                    .apply();
            return;
        }
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String saltHex = toHex(salt);
        String hash = hashPbkdf2(pinCode, saltHex);
        sharedPref.edit()
                .putString("pinCode_hash", hash)
                .putString("pinCode_salt", saltHex)
                .remove("pw")
                .apply();
    }

    /**
     * Checks a PIN against the stored hash. Legacy salted SHA-256 hashes and plain stored PINs
     * are upgraded to the PBKDF2 format after a successful match.
     */
    public static boolean verifyPinCode(SharedPreferences sharedPref, String inputPin) {
        // An empty input never matches, even when no PIN is stored at all.
        if (inputPin == null || inputPin.isEmpty()) {
            return false;
        }
        String storedHash = sharedPref.getString("pinCode_hash", "");
        String storedSalt = sharedPref.getString("pinCode_salt", "");
        // Both hash and salt must be present to use the hashed path; otherwise only the legacy
        // plain "pw" value is checked.
        if (!storedHash.isEmpty() && !storedSalt.isEmpty()) {
            // The "v2:" prefix marks PBKDF2 output. The full prefixed strings are compared with
            // MessageDigest.isEqual, whose running time does not depend on where they first
            // differ.
            if (storedHash.startsWith("v2:")) {
                String computed = hashPbkdf2(inputPin, storedSalt);
                return MessageDigest.isEqual(storedHash.getBytes(StandardCharsets.UTF_8),
                        computed.getBytes(StandardCharsets.UTF_8));
            }

            // Older format: SHA-256 over the salt text followed by the PIN, each encoded with the
            // platform default charset, in the same order as the stored hash was made.
            String computed;
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(storedSalt.getBytes());
                digest.update(inputPin.getBytes());
                computed = toHex(digest.digest());
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException("SHA-256 not available", e);
            }
            boolean match = MessageDigest.isEqual(storedHash.getBytes(StandardCharsets.UTF_8),
                    computed.getBytes(StandardCharsets.UTF_8));
            if (match) {
                // A match rewrites the entry through storePinCode, giving a new salt and a "v2:"
                // hash, so the older form is checked at most once more.
                storePinCode(sharedPref, inputPin);
                return true;
            }
            return false;
        }
        String legacyPin = sharedPref.getString("pw", "");
        // Plain string comparison against the legacy stored PIN; a match is likewise rewritten in
        // the hashed form.
        if (!legacyPin.isEmpty() && legacyPin.equals(inputPin)) {
            storePinCode(sharedPref, inputPin);
            return true;
        }
        return false;
    }

    /**
     * True when a hash or a legacy plain PIN is stored. The salt is not checked, so a hash without
     * a salt still counts here even though verifyPinCode would then fall back to "pw".
     */
    public static boolean hasPinOrPassword(SharedPreferences sharedPref) {
        if (!sharedPref.getString("pinCode_hash", "").isEmpty()) return true;
        return !sharedPref.getString("pw", "").isEmpty();
    }

    /**
     * Derives a 256-bit key with 100000 iterations and returns "v2:" plus 64 lowercase hex
     * characters, 67 characters in all. The salt used is the UTF-8 bytes of the hex text, not the
     * raw bytes; the 32-character salt from storePinCode gives 32 salt bytes. Calling it again
     * with the same PIN and salt gives the same string, which verifyPinCode relies on.
     */
    public static String hashPbkdf2(String pin, String saltHex) {
        try {
            PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(),
                    saltHex.getBytes(StandardCharsets.UTF_8),
                    100000, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            byte[] hash = factory.generateSecret(spec).getEncoded();
            // Wipes the spec's internal copy of the PIN characters once the key is made.
            spec.clearPassword();
            return "v2:" + toHex(hash);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new RuntimeException("PBKDF2WithHmacSHA256 not available", e);
        }
    }

    /**
     * Masks each byte to 0..255 and writes it as two lowercase hex digits: byte -1 gives "ff" and
     * byte 10 gives "0a". An empty array gives "".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Reads the "ipa" flag from the private "prefs" file, false when it has never been written.
     */
    public static boolean isIpaFlagSet(Context ctx) {
        return ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("ipa", false);
    }

    /**
     * Downloads the update APK into the app's files directory, reusing an existing file if its
     * checksum matches. The SHA-256 checksum is preferred; MD5 is used only when no SHA-256 is given.
     */
    public static File downloadUpdate(Context context, String url, String sha256Checksum, String md5Checksum, ProgressBar progressBar) throws IOException {
        // The method does blocking network and file I/O, so it must run off the main thread; all
        // progress-bar updates are posted to the main looper through this handler.
        Handler handler = new Handler(Looper.getMainLooper());
        File updateDir = new File(context.getFilesDir().getAbsolutePath(), "/Update");
        if (!updateDir.exists()) {
            updateDir.mkdirs();
        }
        File apkFile = new File(context.getFilesDir().getAbsolutePath(), "/Update/update.apk");
        if (apkFile.exists()) {
            // The SHA-256 value wins when non-empty; otherwise MD5 is used. If both are empty,
            // verifyMd5 returns false, so a file already present is deleted and a new download
            // always ends in the integrity exception.
            boolean verified = !sha256Checksum.isEmpty()
                    ? verifySha256(apkFile, sha256Checksum)
                    : verifyMd5(apkFile, md5Checksum);
            if (verified) {
                return apkFile;
            }
            apkFile.delete();
        }
        apkFile.createNewFile();
        handler.post(new SwitchRunnable(progressBar, 16));
        URL download = new URL(url);
        URLConnection urlConnection = download.openConnection();
        // getContentLength returns -1 when the server sends no length; that value is passed on to
        // the progress runnable as is.
        int fileLength = urlConnection.getContentLength();
        byte[] buffer = new byte[4096];
        BufferedInputStream bufferedInputStream = new BufferedInputStream(download.openStream());
        FileOutputStream fileOutputStream = new FileOutputStream(apkFile);
        handler.post(new ProgressRunnable(progressBar, fileLength, 0));
        int total = 0;
        // Reads up to 4096 bytes per pass, posts the running total after each read and writes the
        // chunk; the loop ends only at end of stream.
        while (true) {
            int read = bufferedInputStream.read(buffer);
            if (read != -1) {
                total += read;
                handler.post(new ProgressRunnable(progressBar, total, 1));
                fileOutputStream.write(buffer, 0, read);
            } else {
                fileOutputStream.flush();
                fileOutputStream.close();
                bufferedInputStream.close();
                boolean verified = !sha256Checksum.isEmpty()
                        ? verifySha256(apkFile, sha256Checksum)
                        : verifyMd5(apkFile, md5Checksum);
                if (verified) {
                    return apkFile;
                }
                // Deleting a file that fails the check keeps a partial or altered file from being
                // reused by the next call.
                apkFile.delete();
                throw new IOException("Integrity check failed for downloaded APK");
            }
        }
    }

    public static boolean verifyMd5(File file, String md5String) {
        // An empty or null expected value is treated as a failed check rather than a pass.
        if (TextUtils.isEmpty(md5String)) {
            AppLogger.error("MD5", "MD5 string empty or updateFile null");
            return false;
        }
        String calculatedDigest = computeDigest(file, "MD5");
        if (calculatedDigest == null) {
            AppLogger.error("MD5", "calculatedDigest null");
            return false;
        }
        AppLogger.debug("MD5", "MD5 calculated: " + calculatedDigest + " provided: " + md5String);
        // Case is ignored because computeDigest yields lowercase hex while the expected value may
        // be uppercase.
        return calculatedDigest.equalsIgnoreCase(md5String);
    }

    public static boolean verifySha256(File file, String sha256String) {
        // Same rules as verifyMd5, using SHA-256 instead.
        if (TextUtils.isEmpty(sha256String)) {
            AppLogger.error("MD5", "SHA-256 string empty or updateFile null");
            return false;
        }
        String calculatedDigest = computeDigest(file, "SHA-256");
        if (calculatedDigest == null) {
            AppLogger.error("MD5", "SHA-256 calculatedDigest null");
            return false;
        }
        AppLogger.debug("MD5", "SHA-256 calculated: " + calculatedDigest + " provided: " + sha256String);
        return calculatedDigest.equalsIgnoreCase(sha256String);
    }

    /**
     * Returns the file's digest as lowercase hex of fixed width: 32 characters for MD5 and 64 for
     * SHA-256. An unknown algorithm or a file that cannot be opened gives null after logging,
     * while a read error mid-file becomes a RuntimeException.
     */
    public static String computeDigest(File updateFile, String algorithm) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            AppLogger.errorWithCause("MD5", "Exception while getting digest for " + algorithm, e);
            return null;
        }
        InputStream inputStream;
        try {
            inputStream = new FileInputStream(updateFile);
        } catch (FileNotFoundException e2) {
            AppLogger.errorWithCause("MD5", "Exception while getting FileInputStream", e2);
            return null;
        }
        byte[] buffer = new byte[8192];
        try {
            while (true) {
                int read = inputStream.read(buffer);
                // read returns -1 at end of file; 0 occurs only for a zero-length buffer, so with
                // this buffer the check ends the loop exactly at end of file.
                if (read <= 0) {
                    break;
                }
                digest.update(buffer, 0, read);
            }
            byte[] digestBytes = digest.digest();
            // BigInteger.toString(16) drops leading zeros: a SHA-256 digest starting with byte
            // 0x0a gives 63 characters, "%64s" pads it with one space, and the replace turns that
            // space into '0'.
            BigInteger bigInt = new BigInteger(1, digestBytes);
            // Left-pad the hex string with zeros to the full digest length
            return String.format("%" + (digestBytes.length * 2) + "s", bigInt.toString(16)).replace(' ', '0');
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for " + algorithm, e);
        } finally {
            // Closes the stream on every path after opening; a close failure is only logged and
            // does not change the result.
            try {
                inputStream.close();
            } catch (IOException e) {
                AppLogger.errorWithCause("MD5", "Exception closing input stream", e);
            }
        }
    }

    /**
     * Builds an update request to the fixed endpoint, appends "date=yyyyMMdd&" for today to its
     * existing payload and hands the response to an UpdateResponseListener wrapping the callback
     * and activity. Locale.ENGLISH keeps the date digits ASCII whatever the default locale is.
     */
    public static void checkForUpdates(Activity activity, UpdateCallback callback) {
        HttpBatchClient updateRequest = new HttpBatchClient();
        updateRequest.endpoint = "https://shieldnet.example/download/latest-versions.json";
        String today = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
        try {
            updateRequest.payload = updateRequest.payload + URLEncoder.encode("date", "UTF-8") + "="
                    + URLEncoder.encode(today, "UTF-8") + "&";
        } catch (UnsupportedEncodingException unused) {
            // Reached only if UTF-8 were unsupported; for these ASCII-only parts the unencoded
            // text is identical to the encoded one.
            updateRequest.payload = updateRequest.payload + "date=" + today + "&";
        }
        updateRequest.listener = new UpdateResponseListener(callback, activity);
        updateRequest.startWorker();
    }

    /**
     * Clears the clipboard only when its primary clip carries the label that
     * copyHostnameToClipboard sets, so text the user copied afterwards is left alone. Any failure,
     * including clipboard access being refused, is logged and ignored.
     */
    public static void clearClipboardHostname(Context context) {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager == null) return;
            android.content.ClipDescription description = clipboardManager.getPrimaryClipDescription();
            if (description != null && description.getLabel() != null) {
                if ("FenneTix DNS hostname".contentEquals(description.getLabel())) {
                    clipboardManager.clearPrimaryClip();
                }
            }
        } catch (Throwable t) {
            AppLogger.warn("ManualDnsGuidance", "Clipboard clear skipped: " + t.getMessage());
        }
    }

    /**
     * Builds "package/full.class.Name" for the app's service and looks for it, case-insensitively,
     * in the colon-separated ENABLED_ACCESSIBILITY_SERVICES list. The list is read only when
     * ACCESSIBILITY_ENABLED is 1; a missing setting leaves the flag at 0 and the result false.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        boolean serviceEnabled = false;
        String enabledServices = "";
        String serviceName = context.getPackageName() + "/" + MyAccessibilityService.class.getName();
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
            AppLogger.debug(TAG, "ACCESSIBILITY: " + accessibilityEnabled);
        } catch (Settings.SettingNotFoundException e) {
            AppLogger.debug(TAG, "Error finding accessibility setting: " + e.getMessage());
        }
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        if (accessibilityEnabled == 1) {
            enabledServices = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (enabledServices != null) {
                splitter.setString(enabledServices);
                while (true) {
                    if (!splitter.hasNext()) {
                        break;
                    }
                    if (splitter.next().equalsIgnoreCase(serviceName)) {
                        AppLogger.debug(TAG, "Accessibility service is enabled");
                        serviceEnabled = true;
                        break;
                    }
                }
            }
        }
        return serviceEnabled;
    }

    /**
     * Asks the DevicePolicyManager whether the app's admin receiver component is currently an
     * active device admin.
     */
    public static boolean isDeviceAdminActive(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.isAdminActive(MyAdminReceiver.getComponentName(context));
    }

    public static boolean isIpaFlagSetPlaceholderUnused() {
        return false;
    }

    /**
     * With the service enabled the target activity opens directly. Otherwise the target is stored
     * in a static field on the service and passed as an extra to the permission screen. No
     * NEW_TASK flag is added, so starting from a non-Activity context throws.
     */
    public static void openAccessibilityOrRequest(Context context, Class classToOpen) {
        Intent intent;
        if (isAccessibilityServiceEnabled(context)) {
            intent = new Intent(context, classToOpen);
        } else {
            MyAccessibilityService.classToOpen = classToOpen;
            intent = new Intent(context, PermissionAccessibilityActivity.class);
            intent.putExtra("activity", classToOpen);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the screen to activate the device admin, or the device admin list if it is already
     * active; falls back to the device admin list if the first screen cannot be opened.
     */
    public static void openDeviceAdminSettings(Context context) {
        Intent intent;
        if (!isDeviceAdminActive(context)) {
            intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, MyAdminReceiver.getComponentName(context));
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(2131820574));
        } else {
            intent = new Intent()
                    .setComponent(new ComponentName("com.android.settings", "com.android.settings.DeviceAdminSettings"));
        }
        // Starting an activity from a non-Activity context such as a service throws unless
        // NEW_TASK is set.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent fallbackIntent = new Intent()
                        .setComponent(new ComponentName("com.android.settings",
                                "com.android.settings.DeviceAdminSettings"));
                if (!(context instanceof Activity)) {
                    fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(fallbackIntent);
            } catch (Exception e2) {
                AppLogger.warn(TAG, "Could not open any Device Admin screen: " + e2.getMessage());
            }
        }
    }

    /**
     * Posts a high-priority notification that opens the Private DNS settings when tapped, with an
     * optional action to copy the hostname again. It returns without posting when the notification
     * service is missing or when, on API 33 and later, POST_NOTIFICATIONS is not granted.
     */
    public static void showSetupNotification(Context context, String guidanceText, boolean hasHostname) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not reset it, so calling this on
            // every use is harmless.
            NotificationChannel channel = new NotificationChannel(
                    DnsFallbackManager.HEALTH_CHANNEL,
                    "ShieldNet Health Alerts",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Alerts when DNS filtering needs attention");
            nm.createNotificationChannel(channel);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            AppLogger.warn("ManualDnsGuidance", "POST_NOTIFICATIONS not granted, toast only");
            return;
        }

        Intent settingsIntent = MyAccessibilityService.settingsIntent();
        try {
            // Prefers the copy limited to the stock settings package when it resolves; otherwise
            // the unrestricted intent from settingsIntent() is kept, and any failure leaves it
            // unchanged.
            Intent nativeIntent = new Intent(settingsIntent).setPackage("com.android.settings");
            if (nativeIntent.resolveActivity(context.getPackageManager()) != null) {
                settingsIntent = nativeIntent;
            }
        } catch (Throwable ignored) {
        }
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later; FLAG_UPDATE_CURRENT
        // refreshes a pending intent left from an earlier call.
        PendingIntent settingsContentIntent = PendingIntent.getActivity(context, 0, settingsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DnsFallbackManager.HEALTH_CHANNEL)
                .setSmallIcon(R.drawable.ic_status_cb)
                .setContentTitle("Finish setup in Settings")
                .setContentText(guidanceText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(guidanceText))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(settingsContentIntent)
                .setAutoCancel(true)
                .setTimeoutAfter(600000L);

        if (hasHostname) {
            // Broadcasts to CopyHostnameReceiver when the action button is tapped.
            PendingIntent copyIntent = PendingIntent.getBroadcast(context, 1,
                    new Intent(context, com.fennetix.androidapp.Services.CopyHostnameReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(R.drawable.ic_help_outline_24px,
                    "Open Settings & copy hostname again", copyIntent);
        }

        // The fixed id 1003 makes each call replace the previous guidance notification rather than
        // add another.
        nm.notify(1003, builder.build());
    }

    /** Returns true when forced or when more than two seconds have passed since the last run. */
    public static boolean shouldProceed(boolean force, long now, long lastTime) {
        // now 5000 and lastTime 3000 differ by exactly 2000, which is not more than 2000, so
        // false; now 5001 gives true.
        return force || now - lastTime > 2000L;
    }

    /**
     * Returns true once the hostname is on the clipboard and a later clear is scheduled; a missing
     * clipboard service or any exception returns false.
     */
    public static boolean copyHostnameToClipboard(Context context, String hostname) {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager == null) {
                return false;
            }
            // This label is what clearClipboardHostname looks for before clearing.
            ClipData clipData = ClipData.newPlainText("FenneTix DNS hostname", hostname);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                android.os.PersistableBundle extras = new android.os.PersistableBundle();
                // On API 33 and later this extra marks the clip as sensitive so the system
                // clipboard preview hides its text.
                extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
                clipData.getDescription().setExtras(extras);
            }
            clipboardManager.setPrimaryClip(clipData);
            // The application context is passed to the delayed task so an Activity is not held for
            // the two-minute delay.
            final Context appContext = context.getApplicationContext();
            // Clear the copied hostname from the clipboard after two minutes
            new Handler(Looper.getMainLooper()).postDelayed(new ClipboardClearTask(appContext, 3), 120000L);
            return true;
        } catch (Throwable t) {
            AppLogger.warn("ManualDnsGuidance", "Clipboard copy failed: " + t.getMessage());
            return false;
        }
    }

    /**
     * Matches by case-sensitive prefix: "family-filter-dns.x" gives "family", "adult-filter-dns.x"
     * gives "adult", any other non-empty name gives "custom", and null or empty gives "none".
     */
    public static String classifyFilterHost(String hostname) {
        if (hostname == null || hostname.isEmpty()) {
            return "none";
        }
        if (hostname.startsWith("family-filter-dns.")) {
            return "family";
        }
        if (hostname.startsWith("adult-filter-dns.")) {
            return "adult";
        }
        return "custom";
    }

    /**
     * Builds the instruction text. A blank label falls back to "Private DNS". "restore" adds a
     * lead sentence and then reuses the "set" text; "set" asks the user to paste or type the
     * hostname; any other action, null included, gives the switch-Off text. For "restore" with
     * copied true and locked false, the result is the lead sentence, then the copied notice, then
     * the paste steps. When locked, the unlock steps are placed first.
     */
    public static String buildGuidanceMessage(String action, String settingsLabel, boolean copied, boolean locked) {
        String title = settingsLabel != null && !settingsLabel.trim().isEmpty()
                ? settingsLabel.trim()
                : "Private DNS";
        String where = "Open Settings, find \"" + title
                + "\" (often under Connections or More connection settings), ";
        if ("restore".equals(action)) {
            return "Private DNS was switched off. " + buildGuidanceMessage("set", settingsLabel, copied, locked);
        }
        if ("set".equals(action)) {
            String tail = copied
                    ? where + "choose the provider hostname option and paste it, then tap Save."
                    : where + "choose the provider hostname option and enter your ShieldNet hostname, then tap Save.";
            if (copied) {
                tail = "Your ShieldNet hostname is copied. " + tail;
            }
            if (locked) {
                tail = "ShieldNet is locked. Unlock ShieldNet first: open the app, go to Settings (enter your passcode when asked) and tap Unlock. Then set Private DNS by hand. " + tail;
            }
            return tail;
        }
        String off = where + "choose Off, then tap Save. Then return to ShieldNet.";
        if (locked) {
            off = "ShieldNet is locked. Unlock ShieldNet first: open the app, go to Settings (enter your passcode when asked) and tap Unlock. Then set Private DNS by hand. " + off;
        }
        return off;
    }

    public static void showManualDnsGuidance(Context context, String action, String hostnameOrNull,
                                             String settingsLabel, boolean appLocked, boolean acsOn) {
        try {
            // Copying only makes sense when setting or restoring with a real hostname.
            boolean canCopy = ("set".equals(action) || "restore".equals(action))
                    && hostnameOrNull != null && !hostnameOrNull.isEmpty();
            boolean copied = false;
            // The hostname is copied right away only when the accessibility service is on and the
            // app is unlocked; copied stays false if the copy fails, and the message then asks the
            // user to type the hostname.
            if (canCopy && acsOn && !appLocked) {
                copied = copyHostnameToClipboard(context, hostnameOrNull);
            }
            String message = buildGuidanceMessage(action, settingsLabel, copied, appLocked);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            // The copy button appears only when copying was possible but the service is off, so
            // the direct copy and the button never both apply to one call.
            boolean showCopyButton = canCopy && !acsOn && !appLocked;
            showSetupNotification(context, message, showCopyButton);
        } catch (Throwable t) {
            AppLogger.errorWithCause("ManualDnsGuidance", "Could not show manual DNS guidance", t);
        }
    }
}
