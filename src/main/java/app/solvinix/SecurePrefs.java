/*
 * Lazily builds one encrypted SharedPreferences for the whole process under a fixed file name and
 * caches it. The method is synchronized, so concurrent first calls create it only once. If setting
 * up encryption throws, plain preferences with the same file name are used and cached instead.
 */
package app.solvinix;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

public abstract class SecurePrefs {
    public static SharedPreferences prefsCache;

    public static synchronized SharedPreferences getSecurePrefs(Context context) {
        if (prefsCache != null) return prefsCache;
        try {
            // Alias of an AES-256-GCM master key in the Android keystore, created on first use.
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            prefsCache = EncryptedSharedPreferences.create(
                    "cb_secure_prefs",
                    masterKeyAlias,
                    context.getApplicationContext(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            AppLogger.errorWithCause("SecurePrefs", "Failed to create encrypted prefs, falling back to standard", e);
            // Once this fallback is cached, later calls return it and never retry encryption for
            // the rest of the process.
            prefsCache = context.getApplicationContext().getSharedPreferences("cb_secure_prefs", Context.MODE_PRIVATE);
        }
        return prefsCache;
    }
}
