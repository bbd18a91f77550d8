/*
 * Supplies a shared ExecutorFactory, a DefaultExecutorFactory created when the class loads. The
 * volatile field makes its value visible to every thread.
 */
package app.service;

public final class ExecutorFactoryHolder {
    private static final ExecutorFactory defaultFactory;
    private static volatile ExecutorFactory factory;

    static {
        defaultFactory = new DefaultExecutorFactory();
        factory = defaultFactory;
    }

    public static ExecutorFactory getFactory() {
        return factory;
    }
}
