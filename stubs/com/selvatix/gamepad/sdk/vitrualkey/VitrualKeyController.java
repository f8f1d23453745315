// Stand-in for the game SDK's virtual key controller, which the pack's dex carries: it keeps the
// activity it serves and whether it was resumed.
package com.selvatix.gamepad.sdk.vitrualkey;

import android.app.Activity;

public class VitrualKeyController {
	public static Activity activity;
	public static boolean resumed;

	public static void Init(Activity a) {
		activity = a;
		resumed = false;
	}

	public static void onResume(Activity a) {
		resumed = activity == a;
	}
}
