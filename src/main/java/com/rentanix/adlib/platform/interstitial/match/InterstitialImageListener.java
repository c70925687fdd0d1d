/*
 * Implements Universal Image Loader's ImageLoadingListener with four empty callbacks; loadAd
 * passes one to the image view, so the image's start, failure, success or cancellation changes
 * neither the progress bar nor the interstitial handler.
 */
package com.rentanix.adlib.platform.interstitial.match;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class InterstitialImageListener implements ImageLoadingListener {
   public void onLoadingStarted(String imageUri, View view) {
   }

   public void onLoadingFailed(String imageUri, View view,
		   FailReason failReason) {
	   
   }

   public void onLoadingComplete(String imageUri, View view,
		  Bitmap loadedImage) {
	   
   }

   public void onLoadingCancelled(String imageUri, View view) {
	   
   }
}
