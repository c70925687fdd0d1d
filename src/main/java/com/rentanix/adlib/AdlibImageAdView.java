/*
 * A frame layout that shows one image ad. The keyed constructor creates and starts an
 * AdlibBannerManager, and loadAd passes this view, the manager and the listener to a
 * DynamicAdLoader for interstitial inventory. bindAd takes the image, impression and click URLs
 * from the JSON "ad" object and loads the image into a stretched child ImageView; a failed or
 * empty load resets the view. The impression URL is requested each time the view is attached, the
 * manager is destroyed on detach, and clicks go through the landing URL built by AdPlatform.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.AdlibUrl;
import com.rentanix.adlib.platform.dynamic.DynamicAdLoader;
import com.rentanix.adlib.util.AdlibLogger;
import com.rentanix.adlib.util.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class AdlibImageAdView extends FrameLayout {
    public AdlibAdListener adListener = null;
    /**
     * True only after a non-null bitmap loads; reset clears it.
     */
    public boolean imageLoaded = false;

    public Context context = null;

    public String adlibKey = null;
    public ImageView imageView = null;

    public String imageUrl = null;
    public String impressionUrl = null;
    public String clickUrl = null;

    public String bgColor = null;

    public AdlibBannerManager bannerManager;

    /**
     * Leaves context, adlibKey and bannerManager null, so loadAd and openBrowser return at once.
     */
    public AdlibImageAdView(Context context) {
        super(context);
    }

    public AdlibImageAdView(Context context, String adlibKey) {
        super(context);
        this.context = context;
        this.adlibKey = adlibKey;
        this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The manager is created, started and resumed once here; onDetachedFromWindow destroys it.
        bannerManager = new AdlibBannerManager(adlibKey);
        bannerManager.onCreate(context);
        bannerManager.onResume(context);
    }

    private ImageView getImageView() {
        ImageView view = new ImageView(this.context);
        view.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // FIT_XY stretches the image to fill the view, ignoring its aspect ratio.
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setVisibility(View.VISIBLE);
        return view;
    }

    public void setAdListener(AdlibAdListener listener) {
        this.adListener = listener;
    }

    public void setTestMode(boolean mode) {
        bannerManager.setAdlibTestMode(mode);
    }

    public String getAdlibKey() {
        return this.adlibKey;
    }

    @Override
    public void onAttachedToWindow() {
        try {
            // Sent on every attach once bindAd has set impressionUrl; request errors are ignored.
            String url = this.impressionUrl;
            if(url != null) {
                new HttpRequest().execute(url, null, HttpRequest.HttpMethod.GET);
            }
        } catch(Exception e) {}
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        if (bannerManager != null)
            bannerManager.onDestroy(this.context);
        super.onDetachedFromWindow();
    }

    /**
     * Requests an advertisement.
     * Width and height config: 320x480
     */
    public void loadAd() {
        if (context == null) {
            return;
        }

        // The other loadAd asks for the same inventory; 320x480 is the default size.
        DynamicAdLoader loader = new DynamicAdLoader(context, bannerManager, AdlibUrl.INTERSTITIAL_INVENTORY, 320, 480, false);
        loader.load(this, adListener);
    }

    public void loadAd(int width, int height) {
        if (context == null) {
            return;
        }

        DynamicAdLoader loader = new DynamicAdLoader(context, bannerManager, AdlibUrl.INTERSTITIAL_INVENTORY, width, height, false);
        loader.load(this, adListener);
    }

    /**
     * Opens the browser with clickUrl.
     */
    public void openBrowser() {
        if (context == null || clickUrl == null) {
            return;
        }

        Uri uri = Uri.parse(AdPlatform.getInstance().makeLandingUrl(context, clickUrl, adlibKey, 1, 2, 1));
        Intent intent = new Intent();
        // Needed because context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Any missing key throws JSONException after the earlier fields were set; for example, no
     * "clk" leaves imageUrl and impressionUrl updated, clickUrl unchanged and no image view added.
     */
    public void bindAd(JSONObject json) {
        try {
            imageUrl = json.getJSONObject("ad").getString("img");
            impressionUrl = json.getJSONObject("ad").getString("imp");
            clickUrl = json.getJSONObject("ad").getString("clk");
            imageView = getImageView();
            if (imageView != null) {
                this.addView(imageView);
                // Loading is asynchronous; the listener below sets imageLoaded or clears the view.
                AdPlatform.getInstance().loadImageWithListener(imageUrl, imageView, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        AdlibLogger.getInstance().logDebug(getClass(), "onLoadingFailed - imagUri : " + imageUri + ", failReason : " + failReason.getType());
                        clearAdView(AdlibImageAdView.this);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        AdlibLogger.getInstance().logDebug(getClass(), "onLoadingComplete - imagUri : " + imageUri + ", loadedImage : " + loadedImage);
                        if (loadedImage != null) {
                            imageLoaded = true;
                        } else {
                            // A completed load with no bitmap is treated like a failure.
                            clearAdView(AdlibImageAdView.this);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        AdlibLogger.getInstance().logDebug(getClass(), "onLoadingCancelled - imagUri : " + imageUri);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isImageLoaded() {
        return this.imageLoaded;
    }

    public void removeImageView() {
        try {
            if(imageView != null) {
                // Cancels a pending download before the view is destroyed.
                AdPlatform.getInstance().cancelImage(imageView);
                AdPlatform.getInstance().destroyView(imageView);
            }
        } catch(Exception e) {}
        if (imageView != null) {
            imageView.clearFocus();
            imageView = null;
        }
        // Removes every child, not only the image view.
        this.removeAllViews();
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getBgColor() {
        return this.bgColor;
    }

    public String getClickUrl() {
        // Builds the same landing URL that openBrowser opens.
        return AdPlatform.getInstance().makeLandingUrl(context, clickUrl, adlibKey, 1, 2, 1);
    }

    public final void reset() {
        imageLoaded = false;
        removeImageView();
    }

    /**
     * Static shorthand for reset, used by the image listener.
     */
    public static void clearAdView(final AdlibImageAdView adlibImageAdView) {
        adlibImageAdView.reset();
    }
}
