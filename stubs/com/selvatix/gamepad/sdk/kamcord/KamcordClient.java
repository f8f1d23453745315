// Stand-in for the game SDK's Kamcord recorder client, which the pack's dex carries (recording is
// not rebuilt): one instance per activity that keeps what it was told.
package com.selvatix.gamepad.sdk.kamcord;

import android.app.Activity;

public class KamcordClient {
	private static KamcordClient INSTANCE;

	public final Activity activity;
	public String appName;
	public boolean viewAdded;
	public boolean paused;

	private KamcordClient(Activity activity) {
		this.activity = activity;
	}

	public static KamcordClient getInstance(Activity activity) {
		if (INSTANCE == null || INSTANCE.activity != activity) {
			INSTANCE = new KamcordClient(activity);
		}
		return INSTANCE;
	}

	public void init(String key, String secret, String appName) {
		this.appName = appName;
	}

	public void addView() {
		viewAdded = true;
	}

	public void onPause() {
		paused = true;
	}

	public void onResume() {
		paused = false;
	}
}
