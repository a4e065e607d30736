/*
 * Makes plain threads named with a fixed prefix plus the thread's id, for the shared task pool.
 */
package com.ralnerex.util;

import java.util.concurrent.ThreadFactory;

final class NamedThreadFactory implements ThreadFactory {

    @Override
    public final Thread newThread(Runnable r) {
        Thread t = new Thread(r);
        t.setName("SaneExecutor Thread - t" + t.getId());
        return t;
    }
}
