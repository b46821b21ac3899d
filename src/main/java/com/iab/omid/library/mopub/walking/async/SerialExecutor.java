/*
 * Holds WalkingTask objects in arrival order and starts at most one at a time. execute registers
 * this object as the task's listener and starts the task only when nothing is active. When a task
 * finishes, its onTaskFinished callback clears the active slot and starts the next queued task.
 */
package com.iab.omid.library.mopub.walking.async;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs queued tasks one after another on a single-thread executor.
 */
public class SerialExecutor implements WalkingTask.TaskListener {
    private final ArrayDeque<WalkingTask> tasks = new ArrayDeque<>();
    private WalkingTask active = null;
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final ThreadPoolExecutor executor;

    public SerialExecutor() {
        // Core and maximum pool sizes are both 1, so even work handed straight to the executor
        // runs on one thread, one item after another.
        this.executor = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, this.queue);
    }

    private void scheduleNext() {
        // poll returns null on an empty deque, which leaves active null so the next execute call
        // starts its task at once.
        this.active = this.tasks.poll();
        if (this.active != null) {
            this.active.start(this.executor);
        }

    }

    @Override
    public void onTaskFinished(WalkingTask task) {
        this.active = null;
        this.scheduleNext();
    }

    public void execute(WalkingTask task) {
        task.setListener(this);
        this.tasks.add(task);
        if (this.active == null) {
            this.scheduleNext();
        }

    }
}
