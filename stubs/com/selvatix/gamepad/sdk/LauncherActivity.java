// Stand-in for the game SDK's first activity, which the pack's dex carries: an empty activity for
// StartProcessor to start.
package com.selvatix.gamepad.sdk;

import android.app.Activity;

public class LauncherActivity extends Activity {
}
