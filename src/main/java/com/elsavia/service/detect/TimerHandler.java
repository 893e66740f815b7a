/*
 * A Handler used as a repeating timer. Once running is true and message 1 is sent, each tick calls
 * onTick and schedules the next tick interval milliseconds later (30 seconds by default). Clearing
 * running, or calling stop, ends the chain.
 */
package com.elsavia.service.detect;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 定时器：running 时每隔 interval 毫秒回调一次 onTick（消息 1）。
 */
public final class TimerHandler extends Handler {

    public interface Callback {
        void onTick();
    }

    private final Callback callback;
    /**
     * volatile, so a change made on another thread is seen by handleMessage.
     */
    public volatile boolean running;
    public long interval = 30 * 1000;

    public TimerHandler(Looper looper, Callback callback) {
        super(looper);
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 1 || !running) {
            return;
        }
        callback.onTick();
        // Checked again after onTick, so a callback that calls stop is not rescheduled.
        if (running) {
            sendEmptyMessageDelayed(1, interval);
        }
    }

    public void stop() {
        running = false;
        removeMessages(1);
    }
}
