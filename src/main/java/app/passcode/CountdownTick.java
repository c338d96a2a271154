package app.passcode;

/**
 * One tick of the lockout countdown. remainingMillis is the remaining time, not a clock time.
 */
public final class CountdownTick implements Runnable {
    public final long remainingMillis;
    public final PasscodeDialog dialog;

    @Override
    public final void run() {
        // The tick runs one second after it was posted, so it restarts the countdown with one
        // second less. For example, 3000 becomes 2000.
        long remaining = remainingMillis - 1000L;
        dialog.startLockoutCountdown(remaining);
    }

    public CountdownTick(PasscodeDialog dialog, long remainingMillis) {
        this.dialog = dialog;
        this.remainingMillis = remainingMillis;
    }
}
