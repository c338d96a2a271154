package app.solvinix;

/**
 * Runs on the main thread. When locked, it shows restore guidance only; otherwise it also starts
 * re-enabling Private DNS.
 */
public final class RestoreTask implements Runnable {
    public final DnsFallbackManager manager;
    public final boolean locked;

    public RestoreTask(DnsFallbackManager manager, boolean locked) {
        this.locked = locked;
        this.manager = manager;
    }

    @Override
    public final void run() {
        if (locked) {
            DnsGuidanceUtils.showManualDnsGuidance(manager.context, "restore", null, null, true, false);
        } else {
            DnsGuidanceUtils.showManualDnsGuidance(manager.context, "restore", null, null, false, false);
            manager.reenablePrivateDns();
        }
    }
}
