/*
 * Decides on the main thread whether to refresh the interstitial. A refresh is due while the
 * manager's start time is within the configured interval; after that, it is due only if an
 * interstitial was shown within that interval. The fetch happens only when the manager is not
 * paused.
 */
package com.rentanix.adlib;

import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.AdlibLogger;

import java.util.Date;

public class InterstitialCheckRunnable implements Runnable {
    public final InterstitialTimerTask timerTask;

    public InterstitialCheckRunnable(InterstitialTimerTask timerTask) {
        this.timerTask = timerTask;
    }

    @Override
    public void run() {
        boolean isContinued = false;
        // The config value is in seconds; for example, 60 becomes 60000 ms.
        long timeInterval = AdPlatform.getInstance().getConfig().getInterstitialInterval() * 1000;
        if (new Date().getTime() < timerTask.manager.interstitialStartTime + timeInterval) {
            isContinued = true;
        } else {
            isContinued = AdlibManager.wasInterstitialShownWithinOn(timerTask.manager, timeInterval);
        }
        AdlibLogger.getInstance().logInfo(InterstitialCheckRunnable.class, "[mIntersTask] isPauseInterstitial : " + timerTask.manager.paused + ", isContinued : " + isContinued);
        if (!timerTask.manager.paused && isContinued) {
            // 광고 리프레시
            AdlibManager.fetchInterstitialAdOn(timerTask.manager);
        }
    }
}
