/*
 * Runs when the expiry delay ends and passes the finish to the activity's UI thread through
 * FinishActivityTask.
 */
package com.rentanix.adlib;

public class FinishDelayTask implements Runnable {
    public final AdlibDialogActivity activity;

    public FinishDelayTask(AdlibDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new FinishActivityTask(this));
    }
}
