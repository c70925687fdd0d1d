/*
 * Timer tick that, while the manager still has a context, moves the interstitial check onto the
 * main looper, off the timer's own thread.
 */
package com.rentanix.adlib;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

public class InterstitialTimerTask extends TimerTask {
    public final AdlibManager manager;

    public InterstitialTimerTask(AdlibManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.context == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new InterstitialCheckRunnable(this));
    }
}
