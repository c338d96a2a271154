/*
 * Holds two process-wide random sources, both created once when the class loads. One is a
 * DefaultRandomSource; the other is chosen by SDK level, and an unknown version counts as SDK 34
 * or newer.
 */
package app.rng;

import android.os.Build;

import app.platform.SdkInfo;
import app.rngplatform.PlatformRandomSource;

public abstract class RandomProvider {
    public static final DefaultRandomSource defaultProvider;
    public static final RandomSource provider;
    static {
        defaultProvider = new DefaultRandomSource();
        // Below SDK 34 a thread-local fallback is used
        provider = SdkInfo.sdkVersion == null || SdkInfo.sdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? new PlatformRandomSource() : new RandomStorage();
    }
}
