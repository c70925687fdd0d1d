/*
 * Builds a vertical dialog in code with a title, a message, an ad frame and one button, and offers
 * setters for the text and styles. setAd fills the frame with a 300x250 exchange ad, but only for
 * mode REQ_INTERSTITIAL_EXCHANGE_AD and only when the ad data loads. The button dismisses the
 * dialog and then tells the listener. The listener can be set after construction because it is
 * read at click time.
 */
package com.rentanix.adlib.dlg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.AdlibUrl;
import com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialExchange;

/**
 * A dialog with a title, a message, an ad (adMode 21) and one button that closes it.
 */
public class AdlibDialogAd extends Dialog {

	public TextView titleView;
	public TextView messageView;
	public FrameLayout adFrame;
	public Button button;
	public AdlibAdInterstitialExchange adView = null;
	public AdlibDialogAdListener listener = null;

	public AdlibDialogAd(Context context) {
		super(context);
		// Must come before setContentView; no system title bar appears, since titleView takes its
		// place.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		// The 16 dp padding is converted to pixels through AdPlatform, so it follows screen
		// density.
		int pad = AdPlatform.getInstance().dpToPx(context, 16);
		layout.setPadding(pad, pad, pad, pad);

		titleView = new TextView(context);
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(20);
		layout.addView(titleView);

		messageView = new TextView(context);
		messageView.setTextColor(Color.DKGRAY);
		layout.addView(messageView);

		adFrame = new FrameLayout(context);
		layout.addView(adFrame);

		button = new Button(context);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses first, so the listener runs with the dialog already closed.
				dismiss();
				if (listener != null) {
					listener.onButtonClick();
				}
			}
		});
		layout.addView(button);

		setContentView(layout);
	}

	public void setTexts(String title, String message) {
		titleView.setText(title);
		messageView.setText(message);
	}

	public void setButtonText(String text) {
		button.setText(text);
	}

	/**
	 * adMode 21 shows adData as an exchange ad; any other mode shows none.
	 */
	public void setAd(int adMode, Object adData, String adlibKey) {
		// Clearing first makes a repeated setAd replace the earlier ad instead of adding a second
		// one. It also leaves adView null whenever no ad is shown.
		adFrame.removeAllViews();
		adView = null;

		if (adMode == AdlibUrl.REQ_INTERSTITIAL_EXCHANGE_AD) {
			AdlibAdInterstitialExchange view = new AdlibAdInterstitialExchange(getContext(), adlibKey);
			view.setFixedSize(300, 250);
			// When loadAd returns false, the frame stays empty and adView stays null.
			if (view.loadAd(adData)) {
				adView = view;
				adFrame.addView(view);
				// Runs only after the view is in the frame.
				view.refreshContent();
			}
		}
	}

	public void setTitleStyle(int color, int size) {
		titleView.setTextColor(color);
		titleView.setTextSize(size);
	}

	public void setMessageStyle(int color, int size) {
		messageView.setTextColor(color);
		messageView.setTextSize(size);
	}

	public void setButtonStyle(int color) {
		button.setTextColor(color);
	}

	public void setListener(AdlibDialogAdListener listener) {
		this.listener = listener;
	}
}
