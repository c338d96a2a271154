/*
 * Creates daemon threads named DotHealthCheck for the health-check executor, so these threads
 * don't hold up JVM exit.
 */
package app.solvinix;

import java.util.concurrent.ThreadFactory;

public final class HealthCheckThreadFactory implements ThreadFactory {

    @Override
    public final Thread newThread(Runnable r) {
        Thread t = new Thread(r, "DotHealthCheck");
        t.setDaemon(true);
        return t;
    }
}
