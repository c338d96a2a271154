/*
 * Serializable mutable box around one Settings value; toString prints "null" while it is unset.
 */
package app.runtime;

import java.io.Serializable;

import okhttp3.internal.http2.Settings;

public final class SettingsHolder implements Serializable {
    public Settings settings;

    @Override
    public final String toString() {
        return String.valueOf(settings);
    }
}
