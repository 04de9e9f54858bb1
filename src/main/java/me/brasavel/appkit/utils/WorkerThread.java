/*
 * run sets up the handler, then opens the ready latch that postRunnable waits on, so work can be
 * posted from any thread right after start().
 */
package me.brasavel.appkit.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * A thread with its own Looper that runs posted Runnables one after another.
 */
public class WorkerThread extends Thread {

    /**
     * Opened once in run; the latch also makes the handler written there visible to posting
     * threads.
     */
    private final CountDownLatch ready = new CountDownLatch(1);
    private Handler handler;

    public WorkerThread(String name){
        super(name);
    }

    @Override
    public void run(){
        Looper.prepare();
        handler = new Handler(Looper.myLooper());
        ready.countDown();
        Looper.loop();
    }

    /**
     * Runs r on this thread after delayMs. Right after start() it waits until the Looper is ready.
     */
    public void postRunnable(Runnable r, long delayMs){
        try {
            ready.await();
        } catch (InterruptedException e) {
            // An interrupted caller gets its interrupt flag back, and the runnable is dropped.
            Thread.currentThread().interrupt();
            return;
        }
        handler.postDelayed(r, delayMs);
    }
}
