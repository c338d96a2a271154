package dnsprovider;

// DNS loop the VPN service runs on its tunnel
public abstract class DnsProvider {
    /**
     * True while the loop runs: MainVpnService.run() sets it true before start(), the watchdog
     * counts false as dead, and kill() and releaseDns() clear it before stop().
     */
    public volatile boolean running;

    // Runs the loop on the calling thread until stop(), an interrupt or a tunnel failure
    public abstract void start();

    public abstract void stop();
}
