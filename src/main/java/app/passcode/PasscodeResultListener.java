/*
 * Callback told whether the passcode dialog ended in success (true) or was cancelled (false).
 */
package app.passcode;

public interface PasscodeResultListener {
    void onResult(boolean confirmed);
}
