/*
 * DnsStateListener posts onAction to the main looper, so it runs on the UI thread.
 */
package app.solvinix;

/**
 * One action without arguments; the DNS state listener calls it after a Private DNS change.
 */
public interface ActionCallback {
    void onAction();
}
