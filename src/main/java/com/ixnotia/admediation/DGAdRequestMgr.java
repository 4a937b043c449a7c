package com.ixnotia.admediation;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;

/**
 * Runs ad requests one at a time on the main looper: the first one the launch delay after launch,
 * each next one the schedule interval after the previous one ended, taking the added placements
 * in turn. Under the Min strategy all placements share getInstance(), and the banners share
 * getBannerInstance(); launch, pause and resume may come once per placement and act once.
 */
public class DGAdRequestMgr {

    /**
     * One request; it tells its manager finish(this) when its load has ended.
     */
    public interface Request {
        String getPlacement();

        void start();
    }

    private static DGAdRequestMgr sInstance = null;
    private static DGAdRequestMgr sBannerInstance = null;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<String> mPlacements = new ArrayList<>();
    private final ArrayList<Request> mQueue = new ArrayList<>();
    /**
     * At most one request runs at a time. Only finish() with this same request clears it.
     */
    private Request mRunning = null;
    private long mLaunchDelay = 0;
    private long mScheduleInterval = 0;
    /**
     * Uptime in ms before which no request may start. It stays -1 until launch(), and dispatch()
     * does nothing while it is negative.
     */
    private long mNextStartAt = -1;
    private boolean mPaused = false;
    /**
     * Index into mPlacements of the placement that next() tries first.
     */
    private int mTurn = 0;

    private final Runnable mDispatch = new Runnable() {
        @Override
        public void run() {
            dispatch();
        }
    };

    public static synchronized DGAdRequestMgr getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdRequestMgr();
        }
        return sInstance;
    }

    public static synchronized DGAdRequestMgr getBannerInstance() {
        if (sBannerInstance == null) {
            sBannerInstance = new DGAdRequestMgr();
        }
        return sBannerInstance;
    }

    public void setLaunchDelay(long launchDelay) {
        mLaunchDelay = launchDelay;
    }

    public void setScheduleInterval(long scheduleInterval) {
        mScheduleInterval = scheduleInterval;
    }

    public void addPlacemnt(String placement) {
        if (!mPlacements.contains(placement)) {
            mPlacements.add(placement);
        }
    }

    public void launch() {
        // Only the first call acts, because mNextStartAt stays at 0 or above from then on.
        if (mNextStartAt < 0) {
            mNextStartAt = SystemClock.uptimeMillis() + mLaunchDelay;
            schedule(mLaunchDelay);
        }
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        if (mPaused) {
            mPaused = false;
            schedule(0);
        }
    }

    /**
     * Queues a request; one already queued or running is not queued again.
     */
    public void request(Request request) {
        if (request != mRunning && !mQueue.contains(request)) {
            mQueue.add(request);
            schedule(0);
        }
    }

    /**
     * Ends the running request, or drops a queued one.
     */
    public void finish(Request request) {
        if (request == mRunning) {
            mRunning = null;
            // Example: an end at uptime 10000 with a 3000 interval allows the next start from
            // 13000.
            mNextStartAt = SystemClock.uptimeMillis() + mScheduleInterval;
            schedule(mScheduleInterval);
        } else {
            mQueue.remove(request);
        }
    }

    private void schedule(long delay) {
        // Only one dispatch is ever pending, and a later schedule replaces an earlier delay. That
        // is harmless because dispatch() recomputes the wait from mNextStartAt.
        mHandler.removeCallbacks(mDispatch);
        mHandler.postDelayed(mDispatch, delay);
    }

    private void dispatch() {
        if (mNextStartAt < 0 || mPaused || mRunning != null || mQueue.isEmpty()) {
            return;
        }
        // Example: with mNextStartAt 13000, a request queued at 11000 dispatches at once, finds
        // wait 2000 and posts itself again.
        long wait = mNextStartAt - SystemClock.uptimeMillis();
        if (wait > 0) {
            schedule(wait);
            return;
        }
        mRunning = next();
        // The request is made running and taken off the queue before start(), so a finish(this)
        // made from inside start() ends it correctly.
        mQueue.remove(mRunning);
        mRunning.start();
    }

    /**
     * The first queued request of the next placement in turn; requests of placements never added
     * go in queue order.
     */
    private Request next() {
        int count = mPlacements.size();
        for (int i = 0; i < count; i++) {
            String placement = mPlacements.get((mTurn + i) % count);
            for (Request request : mQueue) {
                if (placement.equals(request.getPlacement())) {
                    // The turn moves past the placement served. Example: placements [a, b, c],
                    // mTurn 0, only b queued: i is 1, b is returned and mTurn becomes 2.
                    mTurn = (mTurn + i + 1) % count;
                    return request;
                }
            }
        }
        // The queue is not empty here, because dispatch() returns earlier on an empty queue.
        return mQueue.get(0);
    }
}
