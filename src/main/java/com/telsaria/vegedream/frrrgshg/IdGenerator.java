package com.telsaria.vegedream.frrrgshg;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that no earlier run of the app has given out: they count on from the time.
 */
final class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
