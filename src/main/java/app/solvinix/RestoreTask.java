package app.solvinix;

/**
 * Runs on the main thread. When selected, it shows restore guidance only; otherwise it also starts
 * re-enabling Private DNS.
 */
public final class RestoreTask implements Runnable {
    public final DnsFallbackManager manager;
    public final boolean selected;

    public RestoreTask(DnsFallbackManager dnsFallbackManager, boolean v) {
        this.selected = v;
        this.manager = dnsFallbackManager;
    }

    @Override
    public final void run() {
        DnsFallbackManager dnsFallbackManager = this.manager;
        if (selected) {
            DnsGuidanceUtils.showManualDnsGuidance(dnsFallbackManager.context, "restore", null, null, true, false);
        } else {
            DnsGuidanceUtils.showManualDnsGuidance(dnsFallbackManager.context, "restore", null, null, false, false);
            dnsFallbackManager.reenablePrivateDns();
        }
    }
}
