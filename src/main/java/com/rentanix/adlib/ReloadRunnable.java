package com.rentanix.adlib;

import com.rentanix.adlib.platform.AdlibUrl;

/**
 * Repeats the dynamic ad request on the main thread as a banner with the manager's saved dynamic
 * size and handler.
 */
public class ReloadRunnable implements Runnable {
    public final ReloadTimerTask timerTask;

    public ReloadRunnable(ReloadTimerTask timerTask) {
        this.timerTask = timerTask;
    }

    @Override
    public void run() {
        AdlibManager.requestDynamicAdOn(
                timerTask.manager,
                AdlibUrl.BANNER_INVENTORY,
                timerTask.manager.dynamicWidth,
                timerTask.manager.dynamicHeight,
                timerTask.manager.dynamicHandler);
    }
}
