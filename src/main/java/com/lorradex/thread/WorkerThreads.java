/*
 * Lazily creates and starts one HandlerThread, then returns that same instance to every later
 * caller.
 */
package com.lorradex.thread;

import android.os.HandlerThread;

/** The shared background worker thread, started on first use. */
public final class WorkerThreads {
    private static HandlerThread handlerThread;

    private WorkerThreads() {
    }

    /**
     * Synchronized, so concurrent first calls still create and start only one thread.
     */
    public static synchronized HandlerThread getHandlerThread() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("WorkerThreads");
            handlerThread.start();
        }
        return handlerThread;
    }
}
