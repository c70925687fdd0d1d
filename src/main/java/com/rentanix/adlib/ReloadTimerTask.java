/*
 * Timer tick that, while the manager still has a context, posts a ReloadRunnable to the main
 * looper to repeat the banner request off the timer thread.
 */
package com.rentanix.adlib;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

public class ReloadTimerTask extends TimerTask {
    public final AdlibManager manager;

    public ReloadTimerTask(AdlibManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.context == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new ReloadRunnable(this));
    }
}
