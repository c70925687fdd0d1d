package com.rentanix.adlib.dlg;

/**
 * Hears the button of an AdlibDialogAd.
 */
public interface AdlibDialogAdListener {

	/**
	 * Called after the button has dismissed the dialog.
	 */
	public void onButtonClick();
}
