/*
 * Reads the localized text of named string resources from the system settings apps and returns the
 * labels they show under the current locale. getSettingsStrings looks up each name in each
 * settings package in list order and gathers the trimmed non-blank values. It caches the result
 * per locale and name list, and skips for a minute any package whose resources failed to load.
 * mergeStrings then joins those labels with fixed fallback strings into one ordered array without
 * duplicates. Both static maps are ConcurrentHashMap, so calls from several threads share one
 * cache.
 */
package app.solvinix;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class SettingsStrings {

    /**
     * Package order sets result order: the values found in the first package come before those
     * found in the second.
     */
    public static final String[] settingsPackages = {
        "com.android.settings",
        "com.samsung.android.settings",
    };
    /**
     * Each array holds alternative resource names for one label; every name that resolves in a
     * package adds its value, so one call can return several labels.
     */
    public static final String[] privateDnsTitleKeys = {
        "private_dns_title",
        "private_dns_settings_title",
        "select_private_dns_configuration_title",
    };
    public static final String[] privateDnsModeKeys = {
        "private_dns_mode_provider",
        "private_dns_mode_provider_hostname_hint",
    };
    public static final String[] forceStopKeys = {
        "force_stop",
    };
    public static final String[] uninstallKeys = {
        "uninstall_text",
        "menu_uninstall",
    };
    public static final String[] deviceAdminKeys = {
        "remove_device_admin",
    };
    public static final String[] resetNetworkTitleKeys = {
        "reset_network_title",
        "reset_bluetooth_wifi_title",
        "reset_mobile_network_settings_title",
    };
    public static final String[] resetNetworkButtonKeys = {
        "reset_network_button_text",
        "reset_network_final_button_text",
    };
    public static final String[] vpnAlwaysOnKeys = {
        "vpn_menu_always_on",
        "vpn_always_on",
    };
    public static final String[] vpnLockdownKeys = {
        "vpn_menu_lockdown",
        "vpn_require_connection",
    };
    public static final String[] vpnDeleteKeys = {
        "vpn_menu_delete",
        "vpn_forget",
    };
    /**
     * Keys look like "en-US|force_stop,". Entries are never removed here, so a label list is
     * looked up at most once per locale and name list for the life of the process.
     */
    public static final ConcurrentHashMap<String, List<String>> resultCache = new ConcurrentHashMap<>();
    /**
     * Holds the elapsedRealtime time of each package's last load failure, so the back-off is not
     * affected by changes to the wall clock.
     */
    public static final ConcurrentHashMap<String, Long> packageFailureTimes = new ConcurrentHashMap<>();

    /**
     * Looks up the localized labels of the given string resources in the system settings apps.
     * Results are cached per locale and key list; a settings package whose resources could not
     * be loaded is skipped for a minute.
     */
    public static List<String> getSettingsStrings(Context ctx, String[] resourceNames) {
        String langTag = Locale.getDefault().toLanguageTag();
        StringBuilder keyBuilder = new StringBuilder(langTag != null ? langTag : "");
        keyBuilder.append('|');
        // For names {"a","b"} under "en-US" the key becomes "en-US|a,b,"; the same names in
        // another order give a separate cache entry.
        for (String resourceName : resourceNames) {
            keyBuilder.append(resourceName).append(',');
        }
        String cacheKey = keyBuilder.toString();
        List<String> cached = resultCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        List<String> result = new ArrayList<>();
        for (String packageName : settingsPackages) {
            Long failedAt = packageFailureTimes.get(packageName);
            // A package that failed less than 60000 ms ago, one minute, is skipped without trying
            // again.
            if (failedAt != null && SystemClock.elapsedRealtime() - failedAt.longValue() < 60000) {
                continue;
            }
            try {
                // A package that is not installed throws here and is recorded as a failure, so it
                // is retried at most once a minute.
                Resources pkgResources = ctx.getPackageManager().getResourcesForApplication(packageName);
                for (String resourceName : resourceNames) {
                    try {
                        // getIdentifier returns 0 for an unknown name, which is skipped; the inner
                        // catch keeps one bad resource from stopping the rest of the names.
                        int resId = pkgResources.getIdentifier(resourceName, "string", packageName);
                        if (resId != 0) {
                            String value = pkgResources.getString(resId);
                            if (value != null && !value.trim().isEmpty()) {
                                result.add(value.trim());
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable e) {
                packageFailureTimes.put(packageName, Long.valueOf(SystemClock.elapsedRealtime()));
            }
        }
        // A found result is cached, so later calls with the same locale and keys do not query the
        // packages again; an empty one is not, so a failed package is tried again after a minute.
        if (!result.isEmpty()) resultCache.put(cacheKey, result);
        return result;
    }

    /**
     * LinkedHashSet keeps first-insertion order and drops exact, case-sensitive duplicates, in the
     * order fallbacks, labels, extras. For example {"Private DNS"}, ["Private DNS", "DNS privé"]
     * and {"DNS"} give ["Private DNS", "DNS privé", "DNS"]. None of the three arguments may be
     * null.
     */
    public static String[] mergeStrings(String[] fallbacks, List<String> labels, String[] extraFallbacks) {
        Set<String> merged = new LinkedHashSet<>();
        for (String fallback : fallbacks) {
            merged.add(fallback);
        }
        merged.addAll(labels);
        for (String extra : extraFallbacks) {
            merged.add(extra);
        }
        return merged.toArray(new String[0]);
    }
}
