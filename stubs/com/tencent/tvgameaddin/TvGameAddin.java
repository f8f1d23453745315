// Stand-in for the Tencent TV game add-in (outside code, not rebuilt): it only keeps what the shell
// hands it, so that the shell's reflective calls have a target to reach.
package com.tencent.tvgameaddin;

import android.content.Intent;
import android.view.View;

public class TvGameAddin {
	private static final TvGameAddin INSTANCE = new TvGameAddin();

	public DialogManager dialogManager = new DialogManager();
	public View view;
	public String mode;
	public Intent intent;

	public static TvGameAddin getInstance() {
		return INSTANCE;
	}

	public void initialize(View view, String mode) {
		this.view = view;
		this.mode = mode;
		dialogManager.open = true;
	}

	public void deliverIntent(Intent intent) {
		this.intent = intent;
	}

	public static class DialogManager {
		public boolean open;

		private void closeDialog() {
			open = false;
		}
	}
}
