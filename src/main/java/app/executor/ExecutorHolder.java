package app.executor;

import java.util.concurrent.Executors;

import tasks.BaseExecutor;

/**
 * Lazily created singleton, guarded by double-checked locking.
 */
public final class ExecutorHolder extends BaseExecutor {

    /**
     * Volatile so a thread that sees a non-null instance also sees its fully built fields.
     */
    public static volatile ExecutorHolder instance;
    public final Object delegate;

    // Kind 1 builds the inner instance around a plain lock object; any other kind wraps a new inner instance.
    public ExecutorHolder(int kind) {
        super();
        switch (kind) {
            case 1:
                delegate = new Object();
                Executors.newFixedThreadPool(4, new WorkerThreadFactory());
                return;
            default:
                delegate = new ExecutorHolder(1);
                return;
        }
    }

    /**
     * The second null check inside the lock stops two racing threads from each building an
     * instance.
     */
    public static ExecutorHolder getInstance() {
        if (instance == null) {
            synchronized (ExecutorHolder.class) {
                if (instance == null) {
                    instance = new ExecutorHolder(0);
                }
            }
        }
        return instance;
    }

}
