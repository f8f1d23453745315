/*
 * Forwards activity setup and lifecycle calls to a KamcordClient class resolved through the
 * activity's class loader. Every method follows the same steps: load the class, obtain an object
 * from its static getInstance(Activity), then call one instance method on that object. Unlike the
 * Throwable catches in the gamepad bridges, only Exception is caught here, so an Error raised
 * while loading or invoking propagates to the caller.
 */
package com.selvatix.gamepad.sdk.shell.kamcord;

import android.app.Activity;

import java.lang.reflect.Method;

/**
 * @ClassName: KamcordAssist
 * @Description: kamcord代理类
 */
public class KamcordAssist {

	/**
	 * @Title: initKamcord
	 * @Description: 初始化KamcordClient对象
	 */
	public static void initKamcord(Activity activity) {
		try {
			// Loads through the activity's class loader. The
			// com.selvatix.gamepad.sdk.kamcord.KamcordClient found here is a different class from
			// the shell KamcordClient of the same simple name.
			Class<?> kamcord = activity.getClassLoader().loadClass("com.selvatix.gamepad.sdk.kamcord.KamcordClient");
			Method getInstance = kamcord.getMethod("getInstance", Activity.class);
			// getInstance is static, hence the null receiver; the object it returns receives the
			// init call below.
			Object kamcordClient = getInstance.invoke(null, activity);

			Method initKamcord = kamcord.getMethod("init", String.class,String.class,
					String.class);
			initKamcord.invoke(kamcordClient, new Object[] {"YOUR_KAMCORD_DEVELOPER_KEY", "YOUR_KAMCORD_DEVELOPER_SECRET", "RippleTest" });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @Title: addView
	 * @Description: 调用KamcordClient的addView()
	 */
	public static void addView(Activity activity) {
		try {
			// Each call re-resolves the class and asks getInstance for the object again; nothing
			// is cached between calls.
			Class<?> kamcord = activity.getClassLoader().loadClass("com.selvatix.gamepad.sdk.kamcord.KamcordClient");
			Method getInstance = kamcord.getMethod("getInstance", Activity.class);
			Object kamcordClient = getInstance.invoke(null, activity);

			Method addView = kamcord.getMethod("addView");
			addView.invoke(kamcordClient);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @Title: onPause
	 * @Description: 对应Activity的生命周期方法onPause()
	 */
	public static void onPause(Activity activity) {
		try {
			Class<?> kamcord = activity.getClassLoader().loadClass("com.selvatix.gamepad.sdk.kamcord.KamcordClient");
			Method getInstance = kamcord.getMethod("getInstance", Activity.class);
			Object kamcordClient = getInstance.invoke(null, activity);

			Method onPause = kamcord.getMethod("onPause");
			onPause.invoke(kamcordClient);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @Title: onResume
	 * @Description: 对应Activity的生命周期方法onResume()
	 */
	public static void onResume(Activity activity) {
		try {
			Class<?> kamcord = activity.getClassLoader().loadClass("com.selvatix.gamepad.sdk.kamcord.KamcordClient");
			Method getInstance = kamcord.getMethod("getInstance", Activity.class);
			Object kamcordClient = getInstance.invoke(null, activity);

			Method onResume = kamcord.getMethod("onResume");
			onResume.invoke(kamcordClient);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
