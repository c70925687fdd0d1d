/*
 * Builds a centered panel from entry did of AdlibConfig.dialogs: a title, a message capped at
 * heightDp, and one button for each "buttons" entry. A click sends a message to the handler, with
 * the button's action as what (default 10) and its url as obj. onDestroy drops the handler, so
 * later clicks send nothing.
 */
package com.rentanix.adlib.dlg;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.platform.AdPlatform;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows dialog did of AdlibConfig's dialog config: its title, message and buttons. A button sends
 * its action to the handler (10 closes, 20/30/40 open the URL in obj).
 */
public class AdlibDialogView extends FrameLayout {

	public String type;
	public String did;
	public Handler handler = null;
	public LinearLayout panel;

	public AdlibDialogView(Activity activity, String type, String did, int widthDp, int heightDp) {
		super(activity);
		this.type = type;
		this.did = did;

		// did must be a key of AdlibConfig.dialogs, because the dialog is used below without a
		// null check.
		JSONObject dialog = AdlibConfig.getInstance().dialogs.get(did);

		panel = new LinearLayout(activity);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(Color.WHITE);
		int pad = AdPlatform.getInstance().dpToPx(activity, 16);
		panel.setPadding(pad, pad, pad, pad);
		// The panel is widthDp wide in pixels, as tall as its content, and centered in this frame.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				AdPlatform.getInstance().dpToPx(activity, widthDp), FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		addView(panel, lp);

		TextView title = new TextView(activity);
		title.setText(dialog.optString("title"));
		title.setTextColor(Color.BLACK);
		title.setTextSize(20);
		panel.addView(title);

		TextView message = new TextView(activity);
		message.setText(dialog.optString("message"));
		message.setTextColor(Color.DKGRAY);
		// heightDp limits only the message, not the whole panel.
		message.setMaxHeight(AdPlatform.getInstance().dpToPx(activity, heightDp));
		panel.addView(message);

		JSONArray buttons = dialog.optJSONArray("buttons");
		// When "buttons" is missing, optJSONArray gives null and no buttons are built.
		for (int i = 0; buttons != null && i < buttons.length(); i++) {
			final JSONObject b = buttons.optJSONObject(i);
			Button button = new Button(activity);
			button.setText(b.optString("text"));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The handler is read at click time, so setHandler may come after
					// construction. A null handler drops the click.
					if (handler != null) {
						// A missing "action" gives 10 (close). A missing "url" gives an empty
						// string from optString.
						handler.sendMessage(Message.obtain(handler, b.optInt("action", 10), b.optString("url")));
					}
				}
			});
			panel.addView(button);
		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void onDestroy() {
		handler = null;
		removeAllViews();
	}
}
