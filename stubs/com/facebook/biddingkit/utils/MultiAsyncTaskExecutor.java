// Stand-in for Facebook BiddingKit's background executor: one daemon thread, tasks in order.
package com.facebook.biddingkit.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class MultiAsyncTaskExecutor {
    public static final Executor GENERAL_EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "BiddingKit");
            thread.setDaemon(true);
            return thread;
        }
    });
}
