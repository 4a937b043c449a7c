package com.ixnotia.admediation.common;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A timer on the main looper. The interval is in milliseconds; the first fire comes one interval
 * after scheduleNow. A one-shot timer becomes invalid when it fires; a repeating one fires every
 * interval until invalidated. Pause keeps the time left and resume goes on from there.
 */
public class DGAdTimer {

    public interface TimerRunnable {
        void run(DGAdTimer timer);
    }

    /**
     * Bound to the main looper, so the callback runs on the UI thread whichever thread made the
     * timer.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final TimerRunnable mRunnable;
    private final long mInterval;
    private final boolean mRepeats;
    private boolean mValid = true;
    private boolean mPaused = false;
    private long mFireAt;
    private long mRemaining;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // A repeat is posted before the callback runs, so the callback can still pause or
            // invalidate it. A one-shot timer is already invalid inside its callback.
            if (mRepeats) {
                schedule(mInterval);
            } else {
                mValid = false;
            }
            mRunnable.run(DGAdTimer.this);
        }
    };

    public DGAdTimer(TimerRunnable runnable, long interval, boolean repeats) {
        mRunnable = runnable;
        mInterval = interval;
        mRepeats = repeats;
    }

    /**
     * Starts (or restarts) the countdown of one interval from now.
     */
    public void scheduleNow() {
        if (mValid) {
            // Restarts a paused timer with a full interval, not with the time it had left.
            mPaused = false;
            schedule(mInterval);
        }
    }

    private void schedule(long delay) {
        // Drops any pending tick first, so two scheduleNow calls give one fire, not two.
        mHandler.removeCallbacks(mTick);
        // Uses the same uptime clock as postDelayed, so pause computes the right time left. For
        // example, interval 30000 paused after 10000 leaves 20000.
        mFireAt = SystemClock.uptimeMillis() + delay;
        mHandler.postDelayed(mTick, delay);
    }

    /**
     * Stops the timer for good.
     */
    public void invalidate() {
        mValid = false;
        mHandler.removeCallbacks(mTick);
    }

    public boolean isValid() {
        return mValid;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public void pause() {
        if (mValid && !mPaused) {
            mPaused = true;
            // A tick that is due but has not run yet leaves 0, never a negative delay.
            mRemaining = Math.max(0, mFireAt - SystemClock.uptimeMillis());
            mHandler.removeCallbacks(mTick);
        }
    }

    public void resume() {
        if (mValid && mPaused) {
            mPaused = false;
            schedule(mRemaining);
        }
    }
}
