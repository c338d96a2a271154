package app.passcode;

/**
 * One tick of the lockout countdown. finishAt holds the remaining milliseconds, not a clock time.
 */
public final class CountdownTick implements Runnable {
    public final long finishAt;
    public final PasscodeDialog dialog;

    @Override
    public final void run() {
        // The tick runs one second after it was posted, so it restarts the countdown with one
        // second less. For example, 3000 becomes 2000.
        long remaining = finishAt - 1000L;
        dialog.startLockoutCountdown(remaining);
    }

    public CountdownTick(PasscodeDialog dialog, long finishAt) {
        this.dialog = dialog;
        this.finishAt = finishAt;
    }
}
