package com.rentanix.adlib;

/**
 * Repeats the dynamic ad request on the main thread with the manager's saved reload type, size and
 * handler.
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
                timerTask.manager.reloadType,
                timerTask.manager.reloadWidth,
                timerTask.manager.reloadHeight,
                timerTask.manager.reloadHandler);
    }
}
