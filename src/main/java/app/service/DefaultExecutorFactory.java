/*
 * Builds executors whose pools keep a fixed number of threads, let idle threads die after 60
 * seconds, and queue extra tasks without limit. Each result is wrapped, so callers cannot cast it
 * back to reconfigure the pool. createExecutor delegates to createPooledExecutor with one thread,
 * so its tasks run one at a time in submission order.
 */
package app.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class DefaultExecutorFactory implements ExecutorFactory {

    @Override
    public final ExecutorService createExecutor(ThreadFactory threadFactory, int applibraryTolerance) {
        return createPooledExecutor(1, threadFactory, 1);
    }

    @Override
    public final ExecutorService createPooledExecutor(int maxPoolSize, ThreadFactory threadFactory, int applibraryTolerance) {
        // Core and maximum size are both maxPoolSize. With an unbounded LinkedBlockingQueue the
        // pool never grows past its core size anyway; for example, maxPoolSize 4 runs at most four
        // tasks at once and queues the rest.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(maxPoolSize, maxPoolSize, 60L,
                TimeUnit.SECONDS, new LinkedBlockingQueue<>(), threadFactory);
        // Lets core threads also exit after 60 idle seconds, so an idle executor holds no threads.
        // A later submit starts new ones.
        executor.allowCoreThreadTimeOut(true);
        return Executors.unconfigurableExecutorService(executor);
    }

    @Override
    public final ScheduledExecutorService createScheduledExecutor(int corePoolSize, ThreadFactory threadFactory, int applibraryTolerance) {
        // Delayed tasks need a scheduling pool; it is wrapped the same way, so it cannot be
        // reconfigured either.
        return Executors.unconfigurableScheduledExecutorService(
                Executors.newScheduledThreadPool(corePoolSize, threadFactory));
    }
}
