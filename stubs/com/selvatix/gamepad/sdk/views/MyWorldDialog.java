// Stand-in for the game SDK's "my world" dialog, which the pack's dex carries: a plain dialog.
package com.selvatix.gamepad.sdk.views;

import android.app.Activity;
import android.app.Dialog;

public class MyWorldDialog {
	private static Dialog dialog;

	public static void showDialog(Activity activity) {
		dialog = new Dialog(activity);
		dialog.setTitle("My world");
		dialog.show();
	}

	public static void dismissDialog(Activity activity) {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
