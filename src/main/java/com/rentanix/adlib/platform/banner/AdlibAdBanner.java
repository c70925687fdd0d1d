/*
 * A view that fills itself with exchange ads one candidate at a time. query() resets the position,
 * takes the key from the manager and walks adItems: loadExchangeAd builds an AdlibAdBannerExchange
 * of the right inventory or size, adds it hidden and asks the ExAdController to fetch. The
 * controller's listener either hands the result to that view, moving it from currentExchange to
 * pendingExchange, or calls loadNextAd, which tries the next item or fails. The querying flag
 * blocks overlapping queries until failed() or onExchangeResult clears it.
 */
package com.rentanix.adlib.platform.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.SubAdlibAdViewCore;
import com.rentanix.adlib.ads.AdlibAd;
import com.rentanix.adlib.exad.ExAdListener;
import com.rentanix.adlib.exad.ExAdController;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.AdlibUrl;
import com.rentanix.adlib.platform.banner.ads.AdlibAdBannerExchange;
import com.rentanix.adlib.util.AdlibLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class AdlibAdBanner extends SubAdlibAdViewCore {

    public AdlibManagerCore manager;
    public ExAdController controller;
    public Context context;
    public boolean testMode;
    public String adlibKey;
    public int bannerWidth = 0;
    public int bannerHeight = 0;

    /**
     * Both are weak references; the views are held strongly by this layout once added.
     * currentExchange is the view waiting for the controller's reply, and pendingExchange is the
     * one that got ad data, which pause and resume reach.
     */
    public WeakReference<AdlibAdBannerExchange> currentExchange;
    public WeakReference<AdlibAdBannerExchange> pendingExchange;

    /**
     * Position in adItems of the candidate being tried.
     */
    public int adIndex = 0;

    public ArrayList<String> adItems = new ArrayList<String>();

    /**
     * Set by query() and cleared only by failed() or onExchangeResult, so a second query() in
     * between returns at once.
     */
    public boolean querying = false;

    /**
     * This constructor and the AttributeSet one set no manager and no controller; only the other
     * two call setUpController.
     */
    public AdlibAdBanner(Context context) {
        super(context);
    }

    public AdlibAdBanner(Context context, AdlibManagerCore manager, boolean testMode) {
        super(context);

        this.context = context;
        this.manager = manager;
        this.testMode = testMode;
        this.bannerWidth = 0;
        this.bannerHeight = 0;

        setUpController();
    }

    public AdlibAdBanner(Context context, AdlibManagerCore manager, int width, int height, boolean testMode) {
        super(context);

        this.context = context;
        this.manager = manager;
        this.testMode = testMode;
        this.bannerWidth = width;
        this.bannerHeight = height;

        setUpController();
    }

    public AdlibAdBanner(Context context, AttributeSet attrs) {
        super(context, attrs);

    }



    /**
     * Needs a non-null manager: getAdlist calls manager.isInterstitial() when no banner size is
     * set, and so does the ad type line, which sends 1 for interstitial and 0 otherwise.
     */
    public final void setUpController() {

        adIndex = 0;

        getAdlist();

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        controller = new ExAdController(context);
        controller.setAdType(manager.isInterstitial() ? 1 : 0);
        controller.setTestMode(testMode);

        controller.setListener(new ExAdListener() {

            @Override
            public void onAdsLoaded(JSONObject result) {
                AdlibLogger.getInstance().logInfo(getClass(), "EB-onAdsLoaded:" + result);
                try {
                    // The view is moved before loading, so a later query() that clears
                    // currentExchange does not lose it. If the reference is null or already
                    // cleared, get() throws, the catch logs it and the next candidate is tried.
                    pendingExchange = currentExchange;
                    currentExchange = null;
                    AdlibAd ad = new AdlibAd(result);
                    pendingExchange.get().loadAd(ad);
                } catch (Exception e) {
                    AdlibLogger.getInstance().logException(getClass(), e);
                    loadNextAd();
                }
            }

            @Override
            public void onError(int error) {
                AdlibLogger.getInstance().logInfo(getClass(), "EB-onError:" + error);

                try {
                    // Takes the failed exchange view out of the layout; a null or cleared
                    // reference throws here and is ignored so loadNextAd still runs.
                    removeView(currentExchange.get());
                } catch (Exception e) {
                }

                loadNextAd();
            }
        });
    }

    /* 교환 광고를 요청합니다. */
    @Override
    public void query() {

        AdlibLogger.getInstance().logDebug(getClass(),
                "------------query banner-----------");

        if (querying) {
            return;
        }

        querying = true;
        adIndex = 0;

        if (manager != null) {
            adlibKey = manager.getAdlibKey();
        }
        // With no manager and no key set earlier, the query fails at once and the flag is cleared.
        if (adlibKey == null) {
            failed();
            return;
        }

        // 광고 키를 설정한다.
        controller.setAdlibKey(adlibKey);

        // Only the reference is dropped; any earlier view stays in the layout until
        // removeOtherViews or clearAdView takes it out.
        if (currentExchange != null) {
            currentExchange.clear();
            currentExchange = null;
        }
        // The list is rebuilt only when empty, and rebuilt from the banner size and manager as
        // they are now.
        if (adItems == null || adItems.size() == 0) {
            getAdlist();
        }

        if (adItems == null || adItems.size() == 0) {
            failed();
        } else {
            queryAd();
            loadExchangeAd(adIndex);
        }
    }


    @Override
    public void clearAdView() {
        removeAllViews();
        super.clearAdView();
    }

    @Override
    public void failed() {
        querying = false;
        super.failed();
    }


    /**
     * Height is in dp and width always fills the parent. Example: default 50; with a 320x100 size
     * it becomes 100; interstitial inventory sets 250 either way. A bad index or a non-numeric
     * entry throws and ends in failed().
     */
    public final void loadExchangeAd(int adIndex) {

        try {
            int height = 50;

            if (bannerWidth > 0 && bannerHeight > 0) {
                height = bannerHeight;
            }
            if (manager.getInventoryType() == AdlibUrl.INTERSTITIAL_INVENTORY) {
                height = 250;
            }
            int adType = Integer.parseInt(adItems.get(adIndex));

            if (adType == AdlibUrl.REQ_BANNER_EXCHANGE_AD) {
                // With no size the inventory picks the view type, HALF for interstitial and BANNER
                // otherwise; with both sizes set the sized constructor is used.
                if (bannerWidth == 0 || bannerHeight == 0) {
                    if (manager.getInventoryType() == AdlibUrl.INTERSTITIAL_INVENTORY) {
                        currentExchange = new WeakReference<AdlibAdBannerExchange>(new AdlibAdBannerExchange(this, context, adlibKey, AdlibUrl.HALF_INVENTORY));
                    } else {
                        currentExchange = new WeakReference<AdlibAdBannerExchange>(new AdlibAdBannerExchange(this, context, adlibKey, AdlibUrl.BANNER_INVENTORY));
                    }
                } else {
                    currentExchange = new WeakReference<AdlibAdBannerExchange>(new AdlibAdBannerExchange(this, context, adlibKey, bannerWidth, bannerHeight));
                }

                if (currentExchange.get() != null) {
                    currentExchange.get().setLayoutParams(
                            new LayoutParams(
                                    LayoutParams.MATCH_PARENT,
                                    AdPlatform.getInstance().dpToPx(context, height)));
                    // Kept invisible until the exchange is ready and onExchangeReady animates it
                    // in.
                    currentExchange.get().setVisibility(View.INVISIBLE);
                    addView(currentExchange.get());

                    // The controller call follows the same choice as the view constructor, so the
                    // fetched ad matches the view built for it.
                    if (bannerWidth != 0 && bannerHeight != 0) {
                        controller.loadAd(bannerWidth, bannerHeight);
                    } else {
                        if (manager.getInventoryType() == AdlibUrl.INTERSTITIAL_INVENTORY) {
                            controller.loadInterstitialAd();
                        } else {
                            controller.loadBannerAd();
                        }
                    }
                } else {
                    failed();
                }
            } else {
                failed();
            }
        } catch (Exception e) {
            AdlibLogger.getInstance().logException(
                    getClass(), e);
            failed();
        }
    }

    /**
     * Posted to the main looper because it adds views. Example: with one item, adIndex 0 is not
     * below 1 - 1 = 0, so any error ends the query in failed().
     */
    public void loadNextAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (adIndex < adItems.size() - 1) {
                    adIndex++;
                    loadExchangeAd(adIndex);
                } else {
                    failed();
                }
            }
        });
    }

    /**
     * Without a manager there is no animation, and animation types other than these three give
     * none.
     */
    public void animateIn(View view) {

        AdlibManagerCore.AdlibAnimationType aniType;

        if (manager != null) {
            aniType = manager.getAnimationType();
        } else {
            return;
        }

        if (aniType == AdlibManagerCore.AdlibAnimationType.SLIDE_LEFT_TO_RIGHT) {

            // Slides in from one parent width to the left, 300 ms, and stays at its final
            // position.
            Animation slideIn = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_PARENT,
                    0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT,
                    0);

            slideIn.setDuration(300);
            slideIn.setFillAfter(true);

            view.startAnimation(slideIn);

        } else if (aniType == AdlibManagerCore.AdlibAnimationType.SLIDE_RIGHT_TO_LEFT) {

            Animation slideIn = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, +1, Animation.RELATIVE_TO_PARENT,
                    0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT,
                    0);

            slideIn.setDuration(300);
            slideIn.setFillAfter(true);

            view.startAnimation(slideIn);

        } else if (aniType == AdlibManagerCore.AdlibAnimationType.ROTATE) {
            // Squeezes the width to zero about the center and back: a repeat count of 2 in REVERSE
            // mode runs 1→0, 0→1, 1→0, or 3 × 200 = 600 ms, and fillAfter false restores full
            // width afterwards.
            ScaleAnimation expand = new ScaleAnimation(1, 0, 1, 1,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);

            expand.setRepeatCount(2);
            expand.setRepeatMode(Animation.REVERSE);
            expand.setDuration(200);
            expand.setFillAfter(false);

            view.startAnimation(expand);
        }

    }

    /**
     * Keeps the exchange view that is ready, drops the older ones and brings it in.
     */
    public void onExchangeReady(AdlibAdBannerExchange view) {
        AdPlatform.getInstance().removeOtherViews(view, this);
        animateIn(view);
    }

    /**
     * Only code 1 counts as success and sets the cool time, from getRefreshRate for interstitial
     * inventory and getMaxCount otherwise. gotAd() runs for every code, and querying is cleared
     * either way.
     */
    public void onExchangeResult(int resultCode) {
        querying = false;

        if (manager != null && resultCode == 1) {
            // 성공시 쿨타임 시간 설정을 한다.
            if (manager.getInventoryType() == AdlibUrl.INTERSTITIAL_INVENTORY) {
                manager.setCoolTime(manager.getConfig().getRefreshRate());
            } else {
                manager.setCoolTime(manager.getConfig().getMaxCount());
            }
        }

        gotAd();
    }

    /**
     * Only the exchange that received ad data is paused; a view still waiting in currentExchange
     * is not.
     */
    @Override
    public void onPause() {
        try {
            if (pendingExchange != null && pendingExchange.get() != null) {
                pendingExchange.get().onPause();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        try {
            if (pendingExchange != null && pendingExchange.get() != null) {
                pendingExchange.get().onResume();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Drops both references and destroys the controller, ignoring exceptions in each step; the
     * views themselves stay in the layout.
     */
    @Override
    public void onDestroy() {
        try {
            if (pendingExchange != null) {
                pendingExchange.clear();
                pendingExchange = null;
            }

            if (currentExchange != null) {
                currentExchange.clear();
                currentExchange = null;
            }
        } catch (Exception e) {
        }

        try {
            if (controller != null) {
                controller.destroy();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each branch adds the single type "20", so after this call the list always holds exactly one
     * entry.
     */
    private void getAdlist() {

        adItems.clear();

        if (bannerWidth > 0 && bannerHeight > 0) {
            adItems.add("20");
        } else {
            if (manager.isInterstitial()) {
                // 인터스티셜
                adItems.add("20");
            } else {
                // 배너
                adItems.add("20");
            }
        }

        if (adItems == null || adItems.size() == 0) {
            return;
        }

        AdlibLogger.getInstance().logDebug(getClass(), "adlibAdList:" + adItems.size());

        for (int i = 0; i < adItems.size(); i++) {
            AdlibLogger.getInstance().logDebug(getClass(), "adlibAdList[" + i + "]:" + adItems.get(i));
        }
    }
}
