/*
 * Finishes the activity held by its FinishDelayTask; that task runs it on the UI thread.
 */
package com.rentanix.adlib;

public class FinishActivityTask implements Runnable {
    public final FinishDelayTask delayTask;

    public FinishActivityTask(FinishDelayTask delayTask) {
        this.delayTask = delayTask;
    }

    @Override
    public void run() {
        delayTask.activity.finish();
    }
}
