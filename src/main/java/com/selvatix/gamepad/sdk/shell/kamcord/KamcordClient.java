/*
 * A single-method variant of KamcordAssist.initKamcord. It resolves the target with Class.forName,
 * which uses this class's own loader instead of the activity's, then obtains the instance through
 * the static getInstance(Activity) and calls init with three strings.
 */
package com.selvatix.gamepad.sdk.shell.kamcord;

import android.app.Activity;

import java.lang.reflect.Method;

/**
 * @ClassName: KamcordClient
 * @Description: kamcord代理类
 */
public class KamcordClient {

	/**
	 * @Title: initKamcord
	 * @Description: 初始化KamcordClient对象
	 */
	public static void initKamcord(Activity activity) {
		try {
			Class<?> kamcord = Class.forName("com.selvatix.gamepad.sdk.kamcord.KamcordClient");
			Method getInstance = kamcord.getMethod("getInstance", Activity.class);
			Object kamcordClient = getInstance.invoke(null, activity);

			Method initKamcord = kamcord.getMethod("init", String.class,String.class,
					String.class);
			initKamcord.invoke(kamcordClient, new Object[] {"YOUR_KAMCORD_DEVELOPER_KEY", "YOUR_KAMCORD_DEVELOPER_SECRET", "RippleTest" });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
