/*
 * Untyped one-argument function; both input and result are plain Object.
 */
package functional;

/**
 * Maps a value to another, typed as Object, so callers cast the result.
 */
public interface ValueGetter {
    Object invoke(Object value);
}
