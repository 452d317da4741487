/*
 * Thread factory producing daemon threads at normal priority, numbered from a counter the caller
 * supplies.
 */
package app.channel;


import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {
    public final String prefix;
    /**
     * Owned by the caller, so numbers keep rising across factories that share it. Because
     * incrementAndGet counts from 1, the prefix "ping" yields ping-1, then ping-2.
     */
    public final AtomicInteger counter;

    public NamedThreadFactory(String prefix, AtomicInteger counter) {
        this.prefix = prefix;
        this.counter = counter;
    }

    @Override
    public final Thread newThread(Runnable r) {
        // threads are named "<prefix>-<n>"
        int idx = this.counter.incrementAndGet();
        String name = this.prefix + "-" + idx;
        Thread t = new Thread(r, name);
        // Daemon threads do not keep the process alive.
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY);
        return t;
    }
}
