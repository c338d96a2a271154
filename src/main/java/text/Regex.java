/*
 * Compiles a regular expression once at construction and exposes the Pattern; toString returns the
 * pattern's source text.
 */
package text;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Serializable wrapper around a compiled {@link Pattern}.
 */
public final class Regex implements Serializable {

    public final Pattern pattern;

    public Regex(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    @Override
    public String toString() {
        return pattern.toString();
    }
}
