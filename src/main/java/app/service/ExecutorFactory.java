package app.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Interface for ExecutorFactory impls.
 */
public interface ExecutorFactory {
    /**
     * Creates a new {@link ExecutorService})
     */
    ExecutorService createExecutor(ThreadFactory tf, int applibraryTolerance);

    /**
     * Creates a new {@link ExecutorService})
     */
    ExecutorService createPooledExecutor(int maxPoolSize, ThreadFactory tf, int applibraryTolerance);

    /**
     * Creates a new {@link ScheduledExecutorService}
     */
    ScheduledExecutorService createScheduledExecutor(int corePoolSize, ThreadFactory tf, int applibraryTolerance);
}
