package com.selvatix.gamepad.sdk.shell.utils;

import android.app.Activity;

import com.selvatix.gamepad.sdk.shell.gamepad.GamepadController;

import java.io.File;

/**
 * Redoes the shell's set-up in a game process that was restored without passing through
 * KyxShellActivity: the directories, the class loader swap and dex, then the controller.
 */
public class InitUtils {

	public static void reinit(Activity activity) throws Throwable {
		DirManager.getInstance().init(activity);
		DexUtils.init(activity);
		String tmp = Env.getDexTemp(activity);
		new File(tmp).mkdirs();
		DexUtils.loadDex(activity, Env.getLoadDex(activity), tmp);
		GamepadController.init(activity);
	}
}
