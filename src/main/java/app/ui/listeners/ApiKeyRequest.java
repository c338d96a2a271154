/*
 * Volley GET string request that sends the given key in an X-Api-Key header and reports responses
 * and errors to the supplied listeners.
 */
package app.ui.listeners;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import app.ui.AppCallbacks;

public final class ApiKeyRequest extends StringRequest {
    public final String apiKey;

    public ApiKeyRequest(String url, UpdateResponseListener listener, AppCallbacks errorListener, String apiKey) {
        super(Request.Method.GET, url, listener, errorListener);
        this.apiKey = apiKey;
    }

    @Override
    public final Map<String, String> getHeaders() {
        // Each call builds a new map holding only this header; a null key is stored as a null
        // value.
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Api-Key", apiKey);
        return headers;
    }
}
