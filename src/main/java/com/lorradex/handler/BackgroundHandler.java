/*
 * Runs Runnables on the Looper of the handler thread from WorkerThreads, through one shared
 * instance created on first use. post() wraps each Runnable in a Message that handleMessage
 * unwraps and runs, while postDelayed hands the Runnable straight to the Handler.
 */
package com.lorradex.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorradex.annotation.Marker;
import com.lorradex.thread.WorkerThreads;

@Marker(value = {0, 1, 1431, 17})
public class BackgroundHandler implements Handler.Callback {

    public Handler handler;

    // The holder class loads only on the first call, so the instance and its Handler are built
    // then, under the JVM's class-initialization lock.
    public static BackgroundHandler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private BackgroundHandler() {
        Looper looper = WorkerThreads.getHandlerThread().getLooper();
        handler = new Handler(looper, this);
    }

    public void post(Runnable runnable) {
        Message msg = Message.obtain();
        msg.obj = runnable;
        handler.sendMessage(msg);
    }

    // Runs the Runnable carried by messages sent through post().
    @Override
    public boolean handleMessage(Message msg) {
        ((Runnable) msg.obj).run();
        return false;
    }

    // A Handler runs posted Runnables itself, so these never reach handleMessage.
    public void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    @Marker(value = {0, 1, 1431, 77})
    private static class InstanceHolder {
        public static final BackgroundHandler INSTANCE = new BackgroundHandler();
    }

}
