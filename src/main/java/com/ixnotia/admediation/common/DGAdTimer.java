package com.ixnotia.admediation.common;

import android.os.SystemClock;

/**
 * One-shot or repeating timer on the UI thread. scheduleNow arms it from now, so the first run
 * comes after the interval. pause keeps the remaining time and resume waits only that long. A
 * one-shot timer is no longer valid once it has fired.
 */
public class DGAdTimer {
    public interface TimerRunnable {
        void run(DGAdTimer timer);
    }

    private final TimerRunnable mRunnable;
    private final long mInterval;
    private final boolean mRepeats;
    private final Object mUserInfo;

    private boolean mValid = true;
    private boolean mScheduled = false;
    private boolean mPaused = false;
    private long mFireAt = 0;
    private long mRemaining = 0;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    public DGAdTimer(TimerRunnable runnable, long intervalMs, boolean repeats) {
        this(runnable, intervalMs, repeats, null);
    }

    public DGAdTimer(TimerRunnable runnable, long intervalMs, boolean repeats, Object userInfo) {
        mRunnable = runnable;
        // A negative interval becomes 0, so such a timer fires on the next pass of the main
        // looper.
        mInterval = Math.max(0, intervalMs);
        mRepeats = repeats;
        mUserInfo = userInfo;
    }

    public void scheduleNow() {
        if (!mValid) {
            return;
        }
        // Cancelling first means rescheduling never leaves two ticks pending for the same timer.
        DGAdUtils.cancelRunnable(mTick);
        mPaused = false;
        mScheduled = true;
        arm(mInterval);
    }

    public void pause() {
        if (!mValid || !mScheduled || mPaused) {
            return;
        }
        mPaused = true;
        // Example: armed for 5000 ms at uptime 1000, paused at 4000, leaves 2000 ms. A tick that
        // is already overdue leaves 0.
        mRemaining = Math.max(0, mFireAt - SystemClock.uptimeMillis());
        DGAdUtils.cancelRunnable(mTick);
    }

    public void resume() {
        if (!mValid || !mPaused) {
            return;
        }
        mPaused = false;
        arm(mRemaining);
    }

    public void invalidate() {
        mValid = false;
        mPaused = false;
        DGAdUtils.cancelRunnable(mTick);
    }

    public boolean isValid() {
        return mValid;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public Object getUserInfo() {
        return mUserInfo;
    }

    private void arm(long delayMs) {
        // uptimeMillis is the clock Handler.postDelayed counts in, so mFireAt and the posted tick
        // agree.
        mFireAt = SystemClock.uptimeMillis() + delayMs;
        DGAdUtils.runOnUIThread(mTick, delayMs);
    }

    private void onTick() {
        // A tick posted before pause or invalidate is dropped here.
        if (!mValid || mPaused) {
            return;
        }
        // The next tick is armed before the run, so a run that invalidates the timer also cancels
        // it.
        if (mRepeats) {
            arm(mInterval);
        } else {
            mValid = false;
        }
        mRunnable.run(this);
    }
}
