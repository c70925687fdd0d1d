package com.rentanix.adlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adlib.dlg.AdlibDialogManager;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.AdlibUrl;
import com.rentanix.adlib.util.AdlibLogger;
import com.rentanix.adlib.util.FileDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The library's settings: the storage path, the platform classes bound to platform ids, the
 * value that dialog conditions are checked against, and the campaign's dialog config.
 * <p>
 * The dialog config is a JSON file that the ad server serves at "dlg_url":
 * {"dialogs":[{"did":..., "event":"@start", "condition":"x", "max":N, "prob":P, "use":"Y"|"N",
 * "title":..., "message":..., "buttons":[{"text":..., "action":10|20|30|40, "url":...}]}]}
 */
public class AdlibConfig {

	public static AdlibConfig instance;

	public static AdlibConfig getInstance() {
		if (instance == null) {
			instance = new AdlibConfig();
		}
		return instance;
	}

	public static final String DIALOG_FILE = "dialog.json";

	/**
	 * The app's value that dialog conditions ("<=N", ">=N", "=N") are compared with.
	 */
	public int configValue = 0;

	public String dialogUrl = null;
	public String storagePath = null;
	public Context context = null;

	/**
	 * Platform id -> the class that shows that platform's ads.
	 */
	public HashMap<String, String> classNames = new HashMap<String, String>();

	/**
	 * Dialog id -> the dialog of the dialog config, in the config's order.
	 */
	public LinkedHashMap<String, JSONObject> dialogs = new LinkedHashMap<String, JSONObject>();

	/**
	 * After this, getInstance builds a new instance with empty classNames and dialogs. References
	 * held elsewhere keep the old one.
	 */
	public void release() {
		instance = null;
	}

	public String getAdlibSDKVersion() {
		return AdlibUrl.ADLIB_SDK_VERSION;
	}

	/**
	 * Sets the storage path and reads back the dialog config that saveDialogConfig saved there.
	 */
	public void loadSettings(Context context) {
		storagePath = AdPlatform.getInstance().getCachePath(context);
		// Makes sure the directory exists for the download in saveDialogConfig.
		new File(storagePath).mkdirs();

		// Cleared first, so a missing or unreadable file leaves no dialogs from an earlier load. A
		// parse error partway keeps only the dialogs read before it.
		dialogs.clear();
		try {
			JSONArray ja = new JSONObject(readFile(storagePath + "/" + DIALOG_FILE)).getJSONArray("dialogs");
			for (int i = 0; i < ja.length(); i++) {
				JSONObject dialog = ja.getJSONObject(i);
				// For a duplicate did, the later dialog replaces the earlier one but keeps the
				// earlier one's place in the order.
				dialogs.put(dialog.getString("did"), dialog);
			}
		} catch (Exception e) {
			AdlibLogger.getInstance().logDebug(AdlibConfig.class, "no dialog config : " + e);
		}
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
		AdlibLogger.getInstance().updateDebugFlag(context);
	}

	public String getStoragePath() {
		return storagePath;
	}

	/**
	 * The file's text, or null when it cannot be read.
	 */
	public String readFile(String path) {
		try {
			File file = new File(path);
			byte[] buf = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			try {
				int off = 0;
				int n;
				// read may return fewer bytes than asked, so this loops until the buffer is full
				// or the stream ends.
				while (off < buf.length && (n = in.read(buf, off, buf.length - off)) > 0) {
					off += n;
				}
			} finally {
				in.close();
			}
			return new String(buf, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Failures are only logged; the caller cannot tell whether the file was written.
	 */
	public void writeFile(String path, String text) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			AdlibLogger.getInstance().logException(AdlibConfig.class, e);
		}
	}

	/**
	 * The class bound to the platform id, "" when none is.
	 */
	public String getClassName(String aid) {
		String name = classNames.get(aid);
		// Callers test for "" rather than null.
		return name == null ? "" : name;
	}

	public String getDescription(String aid) {
		return "aid:" + aid + ", class:" + getClassName(aid);
	}

	/**
	 * Downloads a new campaign's dialog config from dialogUrl, keeps the campaign and reloads the
	 * dialogs.
	 */
	public void saveDialogConfig(final String adlibKey, final String campaign) {
		// Runs on the main thread, whatever thread the download reports from. The campaign is
		// stored only after success, so a failed download leaves the stored one unchanged.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == AdlibUrl.DIALOG_LOADING_SUCCESS) {
					AdPlatform.getInstance().saveStoredString(context, "campaign", adlibKey, campaign);
					AdlibDialogManager.getInstance().refreshDialogs(context, adlibKey, true);
				} else if (msg.what == AdlibUrl.DIALOG_LOADING_FAILED) {
					AdlibLogger.getInstance().logWarning(AdlibConfig.class, "dialog config not loaded : " + dialogUrl);
				}
			}
		};
		// The target is the same file that loadSettings reads back through refreshDialogs.
		new FileDownloader().download(dialogUrl, storagePath + "/" + DIALOG_FILE, handler);
	}

	public boolean hasDialog(String did) {
		return dialogs.containsKey(did);
	}

	public boolean isDialogEnabled(String did) {
		// A missing "use" counts as enabled. Only "N" disables a dialog, and an unknown did is
		// never enabled.
		return hasDialog(did) && !dialogs.get(did).optString("use", "Y").equals("N");
	}
}
