/*
 * Hosts one interstitial ad inside a FrameLayout, showing either an HTML creative in a WebView or
 * an image creative, with a centered progress spinner drawn over it. A caller first picks a sizing
 * mode (showFullScreen, setFixedSize, setOffsetSize, sizeToParent, sizeToDevice or
 * showMatchParent). That call records displayMode and computes the size in dp (width/height) and
 * in pixels (pixelWidth/pixelHeight). loadAd then builds the child view from the parsed AdlibAd,
 * and refreshContent re-runs the recorded mode through relayout, resizes the child and starts
 * loading. Taps and link navigations go to AdPlatform.openUrl and are reported to the optional
 * click listener.
 */
package com.rentanix.adlib.platform.interstitial.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.rentanix.adlib.ads.AdlibAd;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.rentanix.adlib.exad.view.AdlibExIntersImageView;
import com.rentanix.adlib.exad.view.NonLeakingWebView;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.AdlibLogger;

import org.json.JSONObject;

public class AdlibAdInterstitialExchange  extends FrameLayout {

    public Context context;
    public String slotId = null;
    public AdlibAd adData;
    public ProgressBar progressBar = null;
    /**
     * HTML markup of a type-0 ad, kept from loadAd so that every refreshContent can load it into
     * the WebView again.
     */
    public String html = null;  
    /**
     * True only after the image loader reports completion; it is reset to false when a load
     * starts, fails or is cancelled.
     */
    public boolean imageLoaded;

    /**
     * loadAd creates only one of these, chosen by the ad type; releaseViews sets both back to
     * null.
     */
    public NonLeakingWebView webView;
    public AdlibExIntersImageView imageView;

    /**
     * Reference creative size in dp, a 2:3 portrait ratio, which fitAspectRatio scales to and caps
     * at.
     */
    public int designWidth = 320;
    public int designHeight = 480;
    /**
     * Current ad size in dp, set by the sizing methods; pixelWidth/pixelHeight hold the same size
     * in pixels and are what the child layout params use.
     */
    public int width;
    public int height;
    public int pixelWidth;
    public int pixelHeight;

    private static final int DISPLAY_MODE_FULLSCREEN = 0;

    /**
     * Values set by the sizing methods: 0 showFullScreen, 2 setFixedSize, 3 setOffsetSize, 4
     * sizeToParent, 5 sizeToDevice, 6 showMatchParent; relayout dispatches on these same values.
     */
    public int displayMode = 0;
    public View.OnClickListener adClickListener;
    public ViewGroup parentView = null;
    /**
     * In dp; setFixedSize stores the requested size here, and setOffsetSize overwrites specWidth
     * with its capped width.
     */
    public int specWidth = 0;
    public int specHeight = 0;
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Read only by fitAspectRatio in landscape: true derives the height from the width, false
     * derives the width from the height.
     */
    public boolean fillMode = false;
    /**
     * Screen size minus padding, filled in by computeMaxSize; the sizing methods compare pixel
     * sizes against these and convert them with pxToDp.
     */
    public int maxWidth;
    public int maxHeight;
    /**
     * Configuration orientation captured by computeMaxSize or sizeToDevice; fitAspectRatio
     * branches on it.
     */
    public int orientation;
    public int screenWidth;
    public int screenHeight;

    public AdlibAdInterstitialExchange(Context context, String slotId) {
        super(context);

        this.context = context;
        this.slotId = slotId;
    }

    @Override
    public void onDetachedFromWindow() {
        // Each detach releases the child views, so a later refreshContent does nothing until
        // loadAd builds new ones.
        releaseViews();
        super.onDetachedFromWindow();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }


    /**
     * Casts adObject to JSONObject and parses it into AdlibAd; any exception, including a wrong
     * argument type, yields false. Children take their layout params from displayMode and the
     * pixel size at this moment, so showMatchParent must run before loadAd if the child is to fill
     * the parent: refreshContent leaves mode-6 params alone.
     */
    public boolean loadAd(Object adObject) {
        try {
            adData = new AdlibAd((JSONObject) adObject);

            // Type 0 is an HTML creative rendered in a WebView; every other type is treated as an
            // image.
            if(adData.getType() == 0) {
                html = adData.getHtml();

                webView = getWebView();
                addView(webView);
            }
            else {
                imageView = getImageView();
                addView(imageView);
            }

            // Added after the content view so the FrameLayout draws it on top; it stays invisible
            // until refreshContent starts a load.
            progressBar = new ProgressBar(context);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            progressBar.setLayoutParams(layoutParams);
            progressBar.setVisibility(View.INVISIBLE);
            this.addView(progressBar);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Re-runs the recorded sizing mode first, so the size reflects the current screen, orientation
     * or parent. It then applies pixelWidth/pixelHeight to the child, except in mode 6, which
     * keeps match-parent. The spinner is shown before the load and hidden by the page-finished,
     * progress-100 or image-complete callbacks.
     */
    public void refreshContent() {

        relayout();

        if (webView != null ) {
            if(this.displayMode != 6) {

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)webView.getLayoutParams();
                params.width = this.pixelWidth;
                params.height = this.pixelHeight;
                params.gravity = Gravity.CENTER;
                webView.setLayoutParams(params);

            }

            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            // Any navigation away from this content is caught by
            // ExchangeWebViewClient.shouldOverrideUrlLoading.
            webView.loadDataWithBaseURL("", html, "text/html", "utf-8", null);
        }

        if(imageView != null) {
            if(this.displayMode != 6) {

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)imageView.getLayoutParams();
                params.width = this.pixelWidth;
                params.height = this.pixelHeight;
                params.gravity = Gravity.CENTER;
                imageView.setLayoutParams(params);

            }

            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

            // The callbacks keep imageLoaded in step with the load, and only completion hides the
            // spinner.
            imageView.loadImage(new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    imageLoaded = false;
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    imageLoaded = false;
                    AdlibLogger.getInstance().logInfo(getClass(), "onLoadingFailed - imagUri : " + imageUri + ", failReason : " + failReason.getType());
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    imageLoaded = true;
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    imageLoaded = false;
                }
            });

        }
    }

    /**
     * Exceptions from the child cleanup are swallowed, and the progress bar is destroyed
     * afterwards in every case. The fields are nulled so that refreshContent skips them from then
     * on.
     */
    public void releaseViews() {


        try {
            if (webView != null) {
                webView.stopLoading();
                AdPlatform.getInstance().destroyView(webView);
                webView = null;
            }
            if(imageView != null) {
                // The pending image request is cancelled before the view is destroyed.
                AdPlatform.getInstance().cancelImage(imageView);
                AdPlatform.getInstance().destroyView(imageView);
                imageView = null;
            }
        } catch(Exception e) {

        }

        AdPlatform.getInstance().destroyView(progressBar);


    }

    /**
     * Builds the image creative view: match-parent in mode 6, otherwise the current pixel size,
     * centered, with fit-center scaling on black unless the ad supplies its own background color.
     */
    private AdlibExIntersImageView getImageView() {

        AdlibExIntersImageView imageView = new AdlibExIntersImageView (getContext(), adData);

        FrameLayout.LayoutParams layoutParams;
        if(this.displayMode == 6) {
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }
        else {
            layoutParams = new FrameLayout.LayoutParams(this.pixelWidth, this.pixelHeight);
        }
        layoutParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Color.BLACK);


        if(adData.getBackgroundColor() != null) {
            // Color.parseColor throws IllegalArgumentException on a malformed color string; when
            // that happens during loadAd, loadAd returns false.
            imageView.setBackgroundColor(Color.parseColor(adData.getBackgroundColor()));
        }

        imageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                String href = adData.getClickUrl();

                // A tap with a missing or empty click URL does nothing, and adClickListener is not
                // notified.
                if (adData != null && href != null && !href.equals("")) {
                    AdPlatform.getInstance ().openUrl (context, href, AdlibAdInterstitialExchange.this.slotId,
                            1, 2, 1);

                    if (adClickListener != null) {
                        adClickListener.onClick(AdlibAdInterstitialExchange.this);
                    }
                }
            }
        });

        return imageView;

    }

    /**
     * Builds the HTML creative view with the same sizing rule as getImageView.
     */
    private NonLeakingWebView getWebView() {

        NonLeakingWebView webView = new NonLeakingWebView(getContext());

        FrameLayout.LayoutParams layoutParams;
        if(this.displayMode == 6) {
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }
        else {
            layoutParams = new FrameLayout.LayoutParams(this.pixelWidth, this.pixelHeight);
        }
        layoutParams.gravity = Gravity.CENTER;
        webView.setLayoutParams(layoutParams);

        webView.setBackgroundColor(Color.BLACK);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Overview mode together with a wide viewport makes the page scale to fit the view width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // With multiple windows enabled, window.open and target=_blank requests reach
        // ExchangeChromeClient.onCreateWindow instead of loading in place.
        webView.getSettings().setSupportMultipleWindows(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // setMixedContentMode exists only from API 21, so the call is skipped on older
            // versions.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.getSettings().setDefaultTextEncodingName("utf-8");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // These file-URL settings exist only from API 16, hence the version check.
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
        }

        webView.setWebViewClient(new ExchangeWebViewClient ());

        webView.setWebChromeClient(new ExchangeChromeClient(this));

        return webView;
    }

    /**
     * These static accessors let ExchangeChromeClient and PopupWebViewClient reach the instance's
     * fields; setImageLoaded returns the value it stored.
     */
    public static AdlibAd getAdData(AdlibAdInterstitialExchange exchange) {
        return exchange.adData;
    }

    public static Context getAppContext(AdlibAdInterstitialExchange exchange) {
        return exchange.context;
    }

    public static String getSlotId(AdlibAdInterstitialExchange exchange) {
        return exchange.slotId;
    }

    public static View.OnClickListener getAdClickListener(AdlibAdInterstitialExchange exchange) {
        return exchange.adClickListener;
    }

    public static ProgressBar getProgressBar(AdlibAdInterstitialExchange exchange) {
        return exchange.progressBar;
    }

    public static boolean setImageLoaded(AdlibAdInterstitialExchange exchange, boolean loaded) {
        exchange.imageLoaded = loaded;
        return loaded;
    }

    /**
     * Intercepts every navigation from the HTML creative. The WebView never follows a link itself;
     * each one goes to AdPlatform.openUrl and counts as an ad click.
     */
    public class ExchangeWebViewClient extends WebViewClient {

        /**
         * Captured outer instance, read for its context and slot id.
         */
        public final AdlibAdInterstitialExchange that;


        public ExchangeWebViewClient() {
            this.that = AdlibAdInterstitialExchange.this;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            AdlibLogger.getInstance().logInfo(ExchangeWebViewClient.class, "[onPageFinished] url:" + url);

            // Hides the spinner when the page finishes; ExchangeChromeClient also hides it at 100%
            // progress, whichever happens first.
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading (WebView view, String url) {

            AdlibLogger.getInstance().logDebug(ExchangeWebViewClient.class, "[shouldOverrideUrlLoading] url:" + url);

            // The current load is stopped first; if stopping throws, the URL is dropped without
            // being opened.
            if (view != null) {
                try {
                    view.stopLoading();
                } catch (Exception ignore) {
                    return true;
                }
            }
            try {

                AdPlatform.getInstance ().openUrl (that.context, url, that.slotId,
                        1, 2, 1);
                if (adClickListener != null) {
                    adClickListener.onClick(that);
                }
            } catch (Exception ignore) {}

            // Returning true cancels the WebView's own navigation on every path.
            return true;
        }

    }

    // 사용자가 입력한 DP값을 픽셀로 변경
    public int dipToPixels(int dipValue) {
        // Example: 320 dp at density 2.0 gives 640 pixels; the int cast truncates any fraction
        // toward zero.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Expands the ad banner to fit its parent ViewGroup. Must be called when the layout params (pixels) of the banner is valid.
     *
     * @param parent
     */
    public void sizeToParent(ViewGroup parent) {

        this.displayMode = 4;
        this.parentView = parent;

        // Parent size in pixels; both values are 0 if the parent has not been laid out yet, and
        // relayout reads them again on each refresh.
        int pw = parent.getWidth();
        int ph = parent.getHeight();

        // Each dimension is clamped to its maximum before it is converted to dp.
        computeMaxSize();

        if(pw > this.maxWidth) {
            this.width = AdPlatform.getInstance().pxToDp(this.context, this.maxWidth);
        }
        else {
            this.width = AdPlatform.getInstance().pxToDp(this.context, pw);
        }
        if(ph > this.maxHeight) {
            this.height = AdPlatform.getInstance().pxToDp(this.context, this.maxHeight);
        }
        else {
            this.height = AdPlatform.getInstance().pxToDp(this.context, ph);
        }

        // 가로,세로 비율 유지
        fitAspectRatio();

    }

    /**
     * Sets a fixed banner size.
     *
     * @param width  width in DP units.
     * @param height height in DP units.
     */
    public void setFixedSize(int width, int height) {

        this.displayMode = 2;
        this.specWidth = width;
        this.specHeight = height;

        // The requested dp size is converted to pixels so it can be clamped against
        // maxWidth/maxHeight, then converted back to dp. fitAspectRatio then recomputes one side
        // from the other, so the result keeps the 2:3 ratio rather than the requested shape.
        int pw = AdPlatform.getInstance().dpToPx(this.context, width);
        int ph = AdPlatform.getInstance().dpToPx(this.context, height);

        computeMaxSize();

        if(pw > this.maxWidth) {
            this.width = AdPlatform.getInstance().pxToDp(this.context, this.maxWidth);
        }
        else {
            this.width = AdPlatform.getInstance().pxToDp(this.context, pw);
        }
        if(ph > this.maxHeight) {
            this.height = AdPlatform.getInstance().pxToDp(this.context, this.maxHeight);
        }
        else {
            this.height = AdPlatform.getInstance().pxToDp(this.context, ph);
        }

        // 가로,세로 비율 유지
        fitAspectRatio();
    }

    /**
     * Fills screen with offset.
     *
     * @param offsetX width in DP units of horizontal offset.
     * @param offsetY height in DP units of vertical offset.
     */
    public void setOffsetSize(int offsetX, int offsetY) {

        this.displayMode = 3;
        this.offsetX = offsetX;
        this.offsetY = offsetY;

        computeMaxSize();

        // Both orientations cap the width at 400 dp and otherwise use maxWidth in dp. Example: if
        // pxToDp turns maxWidth into 500 dp, specWidth becomes 400.
        if(this.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if(AdPlatform.getInstance().pxToDp(context, maxWidth) > 400) {
                this.specWidth = 400;
            }
            else {
                this.specWidth = AdPlatform.getInstance().pxToDp(context, maxWidth);
            }
        }
        else {
            if(AdPlatform.getInstance().pxToDp(context, maxWidth) > 400) {
                this.specWidth = 400;
            }
            else {
                this.specWidth = AdPlatform.getInstance().pxToDp(context, maxWidth);
            }
        }

        int w = AdPlatform.getInstance().dpToPx(this.context, specWidth);

        // The offsets shrink the dp size. With specWidth 400 and offsetX 20, the width is about
        // 380 before fitAspectRatio runs.
        this.width = AdPlatform.getInstance().pxToDp(this.context, w) - offsetX;
        this.height = AdPlatform.getInstance().pxToDp(this.context, this.maxHeight) - offsetY;

        // 가로,세로 비율 유지
        fitAspectRatio();
    }

    /**
     * Sets the ad to fullscreen advertisement mode.
     *
     * @param fillMode : if true, landscape sizing keeps the width and derives the height from it
     */
    public void showFullScreen(boolean fillMode) {

        // Starts from the padded maximum screen area in dp and lets fitAspectRatio shrink it to
        // the design ratio.
        this.fillMode = fillMode;
        this.displayMode = DISPLAY_MODE_FULLSCREEN;

        computeMaxSize();

        this.width = AdPlatform.getInstance().pxToDp(this.context, this.maxWidth);
        this.height = AdPlatform.getInstance().pxToDp(this.context, this.maxHeight);

        // 가로,세로 비율 유지
        fitAspectRatio();

    }

    /**
     * Expands the ad to the full screen size.
     *
     * @param fillMode : stored fill mode flag
     */
    public void sizeToDevice(boolean fillMode) {

        // Uses the whole screen with no padding and never calls fitAspectRatio, so the size need
        // not keep the 2:3 ratio. relayout always re-runs this mode with fillMode false.
        this.fillMode = fillMode;
        this.displayMode = 5;

        this.screenWidth = AdPlatform.getInstance().getScreenWidth(context);
        this.screenHeight = AdPlatform.getInstance().getScreenHeight(context);

        this.orientation = context.getResources().getConfiguration().orientation;

        this.maxWidth = screenWidth;
        this.maxHeight = screenHeight;

        this.width = AdPlatform.getInstance().pxToDp(this.context, this.maxWidth);
        this.height = AdPlatform.getInstance().pxToDp(this.context, this.maxHeight);

        this.pixelWidth = dipToPixels(this.width);
        this.pixelHeight = dipToPixels(this.height);

    }


    /**
     * Makes the ad match its parent's size.
     *
     * @param fillMode : stored fill mode flag
     */
    public void showMatchParent(boolean fillMode) {

        this.fillMode = fillMode;

        // Only the layout params change here; width, height and the pixel sizes keep their
        // previous values.
        this.setLayoutParams(new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        this.displayMode = 6;

    }

    /**
     * Adjust ratio.
     */
    public void fitAspectRatio() {

        // Recomputes width/height in dp against the 320x480 design size, then converts both to
        // pixels.
        if(this.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 세로인 경우
            if(this.displayMode == 3) {
                // Offset mode
                int th = (int) ((float) this.width / this.designWidth * this.designHeight);

                // Offset mode fits inside both limits: if the ratio height is too tall, the width
                // is derived from the height instead and capped at 320. Example: width 300 and
                // height 400 give th 450, which exceeds 400, so the width becomes 266 and the
                // height stays 400.
                if (th > this.height) {
                    int tw = (int) ((float) this.height / this.designHeight * this.designWidth);
                    this.width = tw;
                    if (tw > this.designWidth) {
                        this.width = this.designWidth;
                    }
                } else {
                    this.height = th;
                }
            }
            else {
                // The height follows the width at 480/320 and is capped at the design size.
                // Example: width 300 gives height 450; width 360 gives 540, which resets to
                // 320x480.
                int th = (int) ((float) this.width / this.designWidth * this.designHeight);
                this.height = th;
                if(th > this.designHeight) {
                    this.height = this.designHeight;
                    this.width = this.designWidth;
                }
            }

        }
        else {
            // 가로인 경우
            if(this.displayMode == 3) {

            }
            else {
                // Landscape offset mode leaves width and height unchanged. Otherwise true derives
                // the height from the width and false derives the width from the height, each
                // capped at 320x480. Example: height 300 without fill gives width 200.
                if(this.fillMode) {
                    // fill mode
                    int th = (int) ((float) this.width / this.designWidth * this.designHeight);
                    this.height = th;
                    if(th > this.designHeight) {
                        this.height = this.designHeight;
                        this.width = this.designWidth;
                    }
                }
                else {
                    int tw = (int) ((float) this.height / this.designHeight * this.designWidth);
                    this.width = tw;
                    if(tw > this.designWidth) {
                        this.width = this.designWidth;
                        this.height = this.designHeight;
                    }
                }
            }

        }

        // Every branch ends here, so pixelWidth/pixelHeight always follow the final dp size.
        this.pixelWidth = dipToPixels(this.width);
        this.pixelHeight = dipToPixels(this.height);

    }

    /**
     * Re-applies the sizing mode last recorded in displayMode with its stored arguments, picking
     * up changes in screen, orientation or parent size. Values not listed leave the sizes as they
     * are.
     */
    public void relayout() {

        switch (this.displayMode) {
            case 0:
                showFullScreen(this.fillMode);
                break;
            case 2:
                setFixedSize(this.specWidth, this.specHeight);
                break;
            case 3:
                setOffsetSize(this.offsetX, this.offsetY);
                break;
            case 4:
                sizeToParent(this.parentView);
                break;
            case 5:
                sizeToDevice(false);
                break;
            case 6:
                showMatchParent(this.fillMode);
                break;
            default:
                break;
        }

    }

    public void setAdClickListener(View.OnClickListener l) {
        adClickListener = l;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Refreshes the screen size and orientation, then subtracts a padding that grows with screen
     * size. Example: a 1080x1920 screen gets padding 80 and 100, giving 1000x1820; 720x1280 gets
     * 50 and 100, giving 670x1180; 480x800 gets 25 and 70, giving 455x730.
     */
    public final void computeMaxSize() {

        this.screenWidth = AdPlatform.getInstance().getScreenWidth(context);
        this.screenHeight = AdPlatform.getInstance().getScreenHeight(context);

        this.orientation = context.getResources().getConfiguration().orientation;

        int paddingWidth = 25;
        int paddingHeight = 0;

        if (this.screenWidth >= 1000) {
            paddingWidth = 80;
        } else if(this.screenWidth >= 700) {
            paddingWidth = 50;
        } else {
            paddingWidth = 25;
        }

        if(this.screenHeight >= 1000) {
            paddingHeight = 100;
        }
        else if(this.screenHeight >= 700) {
            paddingHeight = 70;
        }
        else {
            paddingHeight = 40;
        }

        this.maxWidth = this.screenWidth - paddingWidth;
        this.maxHeight = this.screenHeight - paddingHeight;

    }

}
