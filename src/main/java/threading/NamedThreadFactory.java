/*
 * Creates threads through the JVM's default factory. Each task is wrapped in WrappedRunnable, and
 * every thread gets the same fixed name.
 */
package threading;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import validation.Checks;

/**
 * Thread factory built on the default {@link ThreadFactory}. Each produced thread has the same name assigned to it.
 */
public class NamedThreadFactory implements ThreadFactory{
    private final ThreadFactory defaultFactory;
    private final String threadName;

    /**
     * Creates a thread factory that names every produced thread.
     * @param threadName The name that produced {@link Thread} instances receive
     */
    public NamedThreadFactory(final String threadName){
        defaultFactory = Executors.defaultThreadFactory();
        // A null name fails here in the constructor, not later when a thread is made.
        Checks.checkNotNull(threadName, "Name must not be null");
        this.threadName = threadName;
    }


    @Override
    public final Thread newThread(final Runnable r) {
        final Thread thread = defaultFactory.newThread(new WrappedRunnable(r, 0));
        // Overwrites the default pool-and-number name, so all threads from one factory share an
        // identical name.
        thread.setName(this.threadName);
        return thread;
    }
}
