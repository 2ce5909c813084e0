/*
 * Makes threads that share one name prefix and one daemon flag. The counter belongs to each
 * factory, so two factories built with the same name both start at name-1.
 */
package drametro.thrift.common.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads name-1, name-2, ...
 */
public class NamedThreadFactory implements ThreadFactory {

    private final AtomicInteger threadNumber = new AtomicInteger(1);

    private final String name;

    private final boolean daemon;

    public NamedThreadFactory(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, name + "-" + threadNumber.getAndIncrement());
        // A daemon thread does not keep the JVM alive once every non-daemon thread has ended.
        thread.setDaemon(daemon);
        return thread;
    }
}
