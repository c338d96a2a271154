/*
 * runRequest posts onResponse through the client's main handler, with the whole body read as a
 * string.
 */
package app.solvinix;

/**
 * Receives the body of a successful API response.
 */
public interface ApiResponseCallback {
    void onResponse(String response);
}
