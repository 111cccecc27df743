package com.valtavia.library.utils.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls onLoading on the main thread every threadDelayMillis, the first time one delay after
 * startThread, until stopThread. It can be started again after a stop.
 */
public class TimingThread {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long threadDelayMillis = 1000;
    private ITimingThreadListener listener;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            handler.postDelayed(this, threadDelayMillis);
            if (listener != null) listener.onLoading();
        }
    };

    public long getThreadDelayMillis() {
        return threadDelayMillis;
    }

    public void setThreadDelayMillis(long threadDelayMillis) {
        this.threadDelayMillis = threadDelayMillis;
    }

    public void setLoadListener(ITimingThreadListener listener) {
        this.listener = listener;
    }

    public void startThread() {
        stopThread();
        running = true;
        handler.postDelayed(tick, threadDelayMillis);
    }

    public void stopThread() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public interface ITimingThreadListener {
        void onLoading();
    }
}
