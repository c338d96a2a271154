/*
 * Each outcome is its own method and takes no arguments, so no version details are passed.
 */
package app.solvinix;

/**
 * Result of an update check: a newer version, none, or a failed check.
 */
public interface UpdateCallback {
    void onUpdateAvailable();

    void onNoUpdate();

    void onCheckFailed();
}
