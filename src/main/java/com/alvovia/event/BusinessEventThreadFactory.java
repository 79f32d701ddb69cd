package com.alvovia.event;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the event executor's threads with the configured prefix followed by a running number.
 */
public class BusinessEventThreadFactory implements ThreadFactory {

    private final AtomicInteger threadNumber = new AtomicInteger(1);

    private final String namePrefix;

    public BusinessEventThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // With the default prefix the threads are named business-event-1, business-event-2 and so
        // on; numbers are never reused.
        return new Thread(runnable, namePrefix + threadNumber.getAndIncrement());
    }
}
