package com.talradex.worldsecure.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Handler that keeps messages back while its activity is paused and replays them, in order, once
 * flushQueue is called.
 */
public abstract class QueuedHandler extends Handler {

    protected Activity activity;
    private final List<Message> queue = new ArrayList<>();
    private boolean queueing = false;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void startQueueing() {
        queueing = true;
    }

    public void flushQueue() {
        queueing = false;
        while (!queue.isEmpty()) {
            Message msg = queue.remove(0);
            processMessage(msg);
            msg.recycle();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (queueing) {
            // The handled message is recycled after this call, so a copy is kept.
            queue.add(Message.obtain(msg));
        } else {
            processMessage(msg);
        }
    }

    protected abstract void processMessage(Message msg);
}
