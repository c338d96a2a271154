package callback;

/**
 * Receives the failure of a request; message describes what went wrong.
 */
public interface ResultHandler {
    void onRequestFailed(String message);
}
