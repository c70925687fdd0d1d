/*
 * Full-screen activity that shows either an exchange-mode interstitial ad or a configured dialog,
 * chosen from the launch intent's "type" and "did" extras. onCreate reads the extras, picks a
 * callback handler, loads the ad from JSON and sets the window dim, then setupContent builds the
 * view or finishes when nothing could be built. The lifecycle methods share the canClose, clicked
 * and finishTime state. onResume arms the back-key delay and the expiry timer, and onPause cancels
 * that timer. When no expiry is set, a click followed by a return to the activity closes it. An
 * interstitial reports to its callback handler with message 8528 after setup and 8527 when it
 * finishes or cannot be built, each carrying adSource.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;

import com.rentanix.adlib.dlg.AdlibDialogView;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.AdlibUrl;
import com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialExchange;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * <p>
 * Activity that shows interstitial advertisements and AdLib dialogs.
 * </p>
 */
public class AdlibDialogActivity extends Activity {

    /**
     * Any value but "interstitial", including the "dialog" set from did, takes the dialog path in
     * every method.
     */
    public String adType;

    public String dialogId;
    /**
     * Blocks the back key until backSeconds have passed since the last onResume.
     */
    public boolean canClose = false;
    /**
     * Set by an ad or dialog click; with no expiry, onResume then finishes the activity, so
     * returning from the landing page closes the ad.
     */
    public boolean clicked = false;
    /**
     * Read from "backSec" only for a loaded interstitial; otherwise it stays 0, so canClose turns
     * true at once.
     */
    public int backSeconds = 0;
    public AdlibAdInterstitialExchange interstitialAd = null;
    public ImageView closeButton;
    public AdlibDialogView dialogView;

    public Handler callbackHandler = null;
    public boolean preload = false;
    public String mediaKey = null;
    public int adMode = 0;
    /**
     * Becomes "HOUSE" when the isHouse extra is true, and is passed as the obj of every callback
     * message.
     */
    public String adSource = "ADLIBr";
    public boolean exitPosition = false;

    /**
     * Milliseconds from the "expTime" extra; 0 means no expiry.
     */
    public long expireTime = 0;
    /**
     * Wall-clock deadline set once in onCreate, so pauses do not extend it.
     */
    public long finishTime = 0;
    /**
     * delayHandler and finishRunnable are recreated on each onResume that has time left and
     * cancelled in onPause.
     */
    public Handler delayHandler;
    public Runnable finishRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 클래스에 필요한 정보 가져오기 (type, did, isHouse)
        adType = this.getIntent().getStringExtra("type");
        dialogId = this.getIntent().getStringExtra("did");
        adSource = this.getIntent().getBooleanExtra("isHouse", false) ? "HOUSE" : "ADLIBr";
        // Window features must be requested before setContentView, which setupContent calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A did without a type means a dialog; with neither there is nothing to show.
        if (adType == null) {
            if (dialogId != null) {
                adType = "dialog";
            } else {
                finish();
                if (callbackHandler != null) {
                    Message msg = Message.obtain(callbackHandler, 8527, adSource);
                    callbackHandler.sendMessage(msg);
                }
                return;
            }
        }
        if (adType.equals("interstitial")) { // Interstitial 광고 호출
            boolean adLoaded = false;
            preload = this.getIntent().getBooleanExtra("preload", false);
            adMode = this.getIntent().getIntExtra("adMode", 0);
            String data = this.getIntent().getStringExtra("data");
            mediaKey = this.getIntent().getStringExtra("mediaKey");
            String amc = this.getIntent().getStringExtra("amc");

            // Interstitial Event 받을 메세지 핸들러 가져오기
            String position = this.getIntent().getStringExtra("position");
            expireTime = this.getIntent().getLongExtra("expTime", 0);
            // The "@start" and "@exit" positions get no callback handler; instead today's date is
            // stored for the media key.
            if (position == null || (!position.equals("@start") && !position.equals("@exit"))) {
                if (amc != null) {
                    if (preload) {
                        // A preloaded ad reports to the handler registered under amc plus
                        // "_preload", kept apart from the live one.
                        callbackHandler = AdPlatform.getInstance().getHandler(amc + "_preload");
                    } else {
                        callbackHandler = AdPlatform.getInstance().getHandler(amc);
                    }
                }
            } else {
                if (position.equals("@exit")) {
                    exitPosition = true;
                }
                if (mediaKey != null) {
                    // The pattern yields an eight-digit local date, saved under
                    // "inters_display_date" for this mediaKey.
                    SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
                    AdPlatform.getInstance().saveStoredString(this, "inters_display_date", mediaKey, sdfDate.format(new Date()));
                }
            }

            // JSON 데이터 읽어오기
            if (data != null) {
                try {
                    // Only mode 21 builds an ad; with any other mode adLoaded stays false and
                    // setupContent finishes the activity.
                    if (adMode == AdlibUrl.REQ_INTERSTITIAL_EXCHANGE_AD) { // Exchange 광고 모드
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                            // Android 8.0 : Orientation 고정을 하지 않음
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                        interstitialAd = new AdlibAdInterstitialExchange(this, mediaKey);
                        // Invalid JSON throws here and falls through to adLoaded = false.
                        adLoaded = interstitialAd.loadAd(new JSONObject(data));
                    }
                } catch (Exception e) {
                    adLoaded = false;
                }
            }

            if (adLoaded) {
                if (adMode == AdlibUrl.REQ_INTERSTITIAL_EXCHANGE_AD) { // Exchange 광고 모드
                    if (interstitialAd != null && adMode == AdlibUrl.REQ_INTERSTITIAL_EXCHANGE_AD) {
                        interstitialAd.showFullScreen(true);
                        interstitialAd.refreshContent();
                        interstitialAd.setAdClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                clicked = true;
                                if (callbackHandler != null) {
                                    Message msg = Message.obtain(callbackHandler, 2, adSource);
                                    callbackHandler.sendMessage(msg);
                                }
                            }
                        });
                    }

                    WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
                    lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    lpWindow.dimAmount = 0.85f;
                    // Dims what is behind the ad by 85 percent; only a loaded ad gets this.
                    getWindow().setAttributes(lpWindow);
                }
                backSeconds = this.getIntent().getIntExtra("backSec", 0);
            } else { // JSON을 가져오지 못했다면 Activity 종료
                // Releasing and nulling the ad makes setupContent finish the activity and send
                // 8527.
                if (interstitialAd != null) {
                    interstitialAd.releaseViews();
                    interstitialAd = null;
                }
            }
        } else { // AdLib Dialog 호출
            WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
            lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            // Dialogs use a lighter 70 percent dim.
            lpWindow.dimAmount = 0.7f;
            getWindow().setAttributes(lpWindow);
        }

        // May call finish and return early; onCreate still continues below.
        setupContent();

        if (adType.equals("interstitial")) {
            if (callbackHandler != null) {
                Message msg = Message.obtain(callbackHandler, 8528, adSource);
                callbackHandler.sendMessage(msg);
            }

            // Example: expTime 10000 at creation time t gives finishTime t+10000, so a return at
            // t+7000 schedules the finish 3000 ms later.
            if (expireTime > 0) {
                finishTime = new Date().getTime() + expireTime;
            }
        }
    }

    @Override
    public void onResume() {
        try {
            // Reset on every resume, so the back delay restarts each time the activity comes back
            // to the front.
            canClose = false;
            // backSeconds is in seconds, so the delay is that many thousand milliseconds.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    canClose = true;
                }
            }, backSeconds * 1000);
        } catch (Exception e) {
        }

        super.onResume();

        if (adType.equals("interstitial")) { // 만료 시간이 있다면 타이머 설정 후 종료 처리
            if (expireTime > 0) {
                long currentTime = new Date().getTime();
                // Only the time left is waited; if the deadline passed while paused, the activity
                // closes right away.
                if (finishTime - currentTime > 0) {
                    finishRunnable = new FinishDelayTask(this);
                    delayHandler = new Handler();
                    delayHandler.postDelayed(finishRunnable, finishTime - currentTime);
                } else {
                    finish();
                }
            } else {
                // Click 이벤트가 발생했다면 Interstitial 광고 종료
                if (clicked) {
                    finish();
                }
            }
        }
    }

    @Override
    public void onPause() {
        if (adType.equals("interstitial")) {
            try {
                // Stops the expiry timer while paused; onResume posts a new one for the remaining
                // time.
                if (delayHandler != null) {
                    delayHandler.removeCallbacks(finishRunnable);
                }
            } catch (Exception e) {
            }
        }

        // Only a real finish, not a plain pause, reports 8527 for an interstitial.
        if (isFinishing() && adType.equals("interstitial")) {
            try {
                if (callbackHandler != null) {
                    Message msg = Message.obtain(callbackHandler, 8527, adSource);
                    callbackHandler.sendMessage(msg);
                }
            } catch (Exception e) {
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        try {
            if (dialogView != null) {
                dialogView.onDestroy();
            }
        } catch (Exception e) {
        }

        try {
            // Only an "@exit" interstitial releases the shared AdPlatform when it is destroyed.
            if (exitPosition) {
                AdPlatform.getInstance().release();
            }
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets the content view for the chosen type, or finishes and reports 8527 when neither an ad
     * nor a dialog exists.
     */
    public void setupContent() {
        if (!(adType.equals("interstitial"))) {
            int screenWidth = AdPlatform.getInstance().getScreenWidth(this);
            int screenHeight = AdPlatform.getInstance().getScreenHeight(this);
            int marginWidth = 0;
            int marginHeight = 0;
            // Margins step down with screen size; example: a width of 1080 at density 3.0 gives
            // 360 minus 80 = 280 dp, and a height of 1920 gives 640 minus 100 = 540 dp.
            if (screenWidth >= 1000) {
                marginWidth = 80;
            } else if (screenWidth >= 700) {
                marginWidth = 50;
            } else {
                marginWidth = 25;
            }
            if (screenHeight >= 1000) {
                marginHeight = 100;
            } else if (screenHeight >= 700) {
                marginHeight = 70;
            } else {
                marginHeight = 40;
            }
            // An unknown dialogId leaves dialogView null, which finishes the activity below.
            if (AdlibConfig.getInstance().hasDialog(dialogId)) {
                dialogView = new AdlibDialogView(this, adType, dialogId, pxToDp(screenWidth) - marginWidth, pxToDp(screenHeight) - marginHeight);
            }
        }

        // Handed only to dialogView below; the interstitial path never uses it, and any error such
        // as no app to open a link is swallowed.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    String data = "";
                    switch (msg.what) {
                        // Message 10 dismisses, 30 and 40 open msg.obj as a browsable link, and 20
                        // opens it with a plain view intent; each link case sets clicked.
                        case 10:
                            dismiss();
                            break;
                        case 30:
                        case 40:
                            data = (String) msg.obj;
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setData(Uri.parse(data));
                            startActivity(intent);
                            clicked = true;
                            break;
                        case 20:
                            data = (String) msg.obj;
                            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                            startActivity(in);
                            clicked = true;
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
            }
        };

        if (adType.equals("interstitial")) {
            if (interstitialAd == null) {
                finish();
                if (callbackHandler != null) {
                    Message msg = Message.obtain(callbackHandler, 8527, adSource);
                    callbackHandler.sendMessage(msg);
                }
                return;
            }

            // A 32 dp square close button in the top-right corner, inset 20 dp from the top and
            // right.
            closeButton = new ImageView(this);
            android.widget.FrameLayout.LayoutParams lp =
                    new android.widget.FrameLayout.LayoutParams(
                            AdPlatform.getInstance().dpToPx(this, 32),
                            AdPlatform.getInstance().dpToPx(this, 32));
            lp.gravity = Gravity.RIGHT;
            lp.topMargin = AdPlatform.getInstance().dpToPx(this, 20);
            lp.rightMargin = AdPlatform.getInstance().dpToPx(this, 20);
            closeButton.setLayoutParams(lp);
            AdPlatform.getInstance().loadImage(AdlibUrl.INTERS_BTN_CLOSE_IMG, closeButton);
            closeButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Dismisses on any touch event and returns false so normal touch handling
                    // continues.
                    dismiss();
                    return false;
                }
            });
            // Empty listener; setting one makes the view clickable, so it keeps receiving the
            // whole gesture.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // The button is layered over the ad view, which then becomes the whole content.
            interstitialAd.addView(closeButton);

            setContentView(interstitialAd, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

            // Fades the ad in from half opacity over 100 ms.
            Animation animation = new AlphaAnimation(0.5f, 1.0f);
            animation.setDuration(100);
            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(animation);
            interstitialAd.setAnimation(animationSet);
        } else {
            if (dialogView == null) {
                finish();
                if (callbackHandler != null) {
                    Message msg = Message.obtain(callbackHandler, 8527, adSource);
                    callbackHandler.sendMessage(msg);
                }
                return;
            }

            dialogView.setHandler(handler);

            setContentView(dialogView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        }
    }

    /**
     * Fades the current view out over 200 ms and finishes after the same delay so the fade is
     * seen; for dialogs, dialogView must be non-null.
     */
    public void dismiss() {
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(200);
        if (adType.equals("interstitial")) {
            if (interstitialAd != null) {
                interstitialAd.setAnimation(animation);
                interstitialAd.setVisibility(View.GONE);
            }
        } else {
            dialogView.setAnimation(animation);
            dialogView.setVisibility(View.GONE);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 200);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed; it only closes the activity once canClose is true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (canClose) {
                dismiss();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Divides by the display density and truncates; example: 1000 px at density 2.625 is 380.95,
     * returned as 380.
     */
    public final int pxToDp(int px) {
        DisplayMetrics displayMetrics =
                getResources().getDisplayMetrics();
        return (int) (px / displayMetrics.density);
    }
}
