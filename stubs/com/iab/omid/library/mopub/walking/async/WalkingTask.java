// Stand-in for the measurement library's walking task that SerialExecutor runs one at a time.
package com.iab.omid.library.mopub.walking.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;

public abstract class WalkingTask {
    public interface TaskListener {
        void onTaskFinished(WalkingTask task);
    }

    private TaskListener mListener;

    public void setListener(TaskListener listener) {
        mListener = listener;
    }

    /** Runs the work on the executor, then tells the listener on the main looper. */
    public void start(ThreadPoolExecutor executor) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                doInBackground();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onTaskFinished(WalkingTask.this);
                        }
                    }
                });
            }
        });
    }

    protected abstract void doInBackground();
}
