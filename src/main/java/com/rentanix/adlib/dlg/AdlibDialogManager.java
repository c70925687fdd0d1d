package com.rentanix.adlib.dlg;

import android.content.Context;
import android.os.Handler;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.platform.AdPlatform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Keeps the campaign's dialogs by event and the "inters" setting: the positions ("@start",
 * "@exit") where a start or exit interstitial may show.
 */
public class AdlibDialogManager {

	public static AdlibDialogManager instance;

	public static AdlibDialogManager getInstance() {
		if (instance == null) {
			instance = new AdlibDialogManager();
		}
		return instance;
	}

	public String inters = "";
	/**
	 * Event -> its dialogs; null until the dialogs are loaded.
	 */
	public HashMap<String, ArrayList<AdlibDialogItem>> items = null;
	/**
	 * Hears 10 once the dialogs are loaded.
	 */
	public Handler loadHandler = null;

	/**
	 * A new attach: a load asked for by an earlier one is dropped.
	 */
	public void initialize() {
		loadHandler = null;
	}

	public void release() {
		instance = null;
	}

	public void setInters(String inters) {
		this.inters = inters;
	}

	public boolean isEnabled(String position) {
		// Split on "," without trimming. "@start,@exit" enables both positions, but in "@start,
		// @exit" the second entry is " @exit".
		return Arrays.asList(inters.split(",")).contains(position);
	}

	public void load(Handler handler) {
		// Once the dialogs are loaded, the handler hears 10 at once. Before that only one handler
		// is kept, so a second load replaces the first.
		if (items != null) {
			handler.sendEmptyMessage(10);
		} else {
			loadHandler = handler;
		}
	}

	/**
	 * Rebuilds the items from AdlibConfig's dialog config, read again from its file when reload.
	 */
	public void refreshDialogs(Context context, String adlibKey, boolean reload) {
		if (reload) {
			AdlibConfig.getInstance().loadSettings(context);
		}

		HashMap<String, ArrayList<AdlibDialogItem>> byEvent = new HashMap<String, ArrayList<AdlibDialogItem>>();
		for (JSONObject dialog : AdlibConfig.getInstance().dialogs.values()) {
			AdlibDialogItem item = new AdlibDialogItem(dialog);
			if (!byEvent.containsKey(item.getEvent())) {
				byEvent.put(item.getEvent(), new ArrayList<AdlibDialogItem>());
			}
			byEvent.get(item.getEvent()).add(item);
		}
		// The map is replaced whole, so getItems never sees one half built.
		items = byEvent;

		if (loadHandler != null) {
			// Cleared after sending, so a waiting handler hears 10 only once.
			loadHandler.sendEmptyMessage(10);
			loadHandler = null;
		}
	}

	public ArrayList<AdlibDialogItem> getItems(String event) {
		return items == null ? null : items.get(event);
	}

	public int getShownCount(Context context, String did) {
		return (int) AdPlatform.getInstance().loadLong(context, "dlg_shown", did);
	}

	public void markShown(Context context, String did) {
		// Reads the stored count and writes it back plus one; two calls at once can count a single
		// show.
		AdPlatform.getInstance().saveLong(context, "dlg_shown", did, getShownCount(context, did) + 1);
	}
}
