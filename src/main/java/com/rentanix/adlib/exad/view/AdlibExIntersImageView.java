/*
 * An ImageView that holds one AdlibAd and, when asked, has AdPlatform load that ad's image URL
 * into itself, passing the listener on for the load's progress.
 */
package com.rentanix.adlib.exad.view;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adlib.ads.AdlibAd;
import com.rentanix.adlib.platform.AdPlatform;

/**
 * Shows an image ad.
 */
public class AdlibExIntersImageView extends ImageView {

	public AdlibAd ad;

	public AdlibExIntersImageView(Context context, AdlibAd ad) {
		super(context);
		this.ad = ad;
	}

	public void loadImage(ImageLoadingListener listener) {
		AdPlatform.getInstance().loadImageWithListener(ad.getImageUrl(), this, listener);
	}
}
