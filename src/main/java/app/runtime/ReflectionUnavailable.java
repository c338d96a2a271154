/*
 * Provides one fixed class and treats two instances as equal when they provide the same class,
 * hashing and printing from that class.
 */
package app.runtime;

import androidx.activity.v_2;

public final class ReflectionUnavailable implements ClassProvider {

    @Override
    public final Class providedClass() {
        return v_2.class;
    }

    @Override
    public final boolean equals(final Object other) {
        if (other instanceof ReflectionUnavailable) {
            // Since providedClass always returns the same class, any two instances compare equal.
            if (providedClass().equals(((ReflectionUnavailable) other).providedClass())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final int hashCode() {
        return providedClass().hashCode();
    }

    @Override
    public final String toString() {
        return providedClass().toString() + " (Kotlin reflection is not available)";
    }
}
