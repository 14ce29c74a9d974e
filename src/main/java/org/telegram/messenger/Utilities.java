/*
 * Holds one process-wide DispatchQueue, globalQueue, whose tasks run in posting order on one
 * executor thread. It also declares a one-argument Callback interface for passing results back.
 */
package org.telegram.messenger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Utilities {
    public static final DispatchQueue globalQueue = new DispatchQueue();

    public interface Callback<T> {
        void run(T arg);
    }

    /**
     * One background thread, so posted tasks run one after another off the UI thread.
     */
    public static final class DispatchQueue {
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        public void postRunnable(Runnable runnable) {
            executor.execute(runnable);
        }
    }
}
