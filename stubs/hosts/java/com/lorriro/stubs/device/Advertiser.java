// Part of the BLE device stand-ins: repeats a device's advertisement until it is stopped.
package com.lorriro.stubs.device;

import android.os.Handler;
import android.os.Looper;

/** Posts the advertisement to the main looper twice a second, from a daemon thread, until {@link #stop}. */
final class Advertiser {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String threadName;
    private final Runnable advertise;
    private volatile Thread thread;

    Advertiser(String threadName, Runnable advertise) {
        this.threadName = threadName;
        this.advertise = advertise;
    }

    synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(() -> {
            while (thread == Thread.currentThread()) {
                main.post(advertise);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, threadName);
        thread.setDaemon(true);
        thread.start();
    }

    synchronized void stop() {
        Thread t = thread;
        thread = null;
        if (t != null) {
            t.interrupt();
        }
    }
}
