/*
 * Swaps the application's package class loader for a KyxGameClassLoader using reflection, then
 * points that loader at a dex file opened with KyxGameDexLoader. init must run before loadDex,
 * because loadDex does nothing until ORIGINAL_CLASSLOADER is set. The static fields limit each
 * step to one effective run per process.
 */
package com.selvatix.gamepad.sdk.shell.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.selvatix.gamepad.sdk.shell.dexload.KyxGameClassLoader;
import com.selvatix.gamepad.sdk.shell.dexload.KyxGameDexLoader;

import java.io.File;
import java.lang.reflect.Field;

public class DexUtils {
	/**
	 * The loader installed into the package info, set once by init.
	 */
	private static ClassLoader KYXGAME_CLASSLOADER;
	/**
	 * The loader found before the swap. It is the parent given to both KyxGameClassLoader and
	 * KyxGameDexLoader.
	 */
	private static ClassLoader ORIGINAL_CLASSLOADER;
	/**
	 * Set by the first successful loadDex. Once set, it also blocks any later init.
	 */
	private static boolean loaded = false;

	// Replaces the class loader of the application's package info with a KyxGameClassLoader wrapping the original one
	public static void init(Activity act) throws Throwable {
		Application app = act.getApplication();
		// A non-null ORIGINAL_CLASSLOADER means the swap already happened, so a repeated call does
		// not wrap the wrapper.
		if (app != null && !loaded && ORIGINAL_CLASSLOADER == null) {
			// Walks the Application's mBase context to its mPackageInfo object and reads the
			// mClassLoader field there.
			Context base = (Context) RefUtil.getFieldValue(app, "mBase");
			Object packageInfo = RefUtil.getFieldValue(base, "mPackageInfo");
			ORIGINAL_CLASSLOADER = (ClassLoader) RefUtil.getFieldValue(packageInfo, "mClassLoader");
			KYXGAME_CLASSLOADER = new KyxGameClassLoader(ORIGINAL_CLASSLOADER);
			RefUtil.setFieldValue(packageInfo, "mClassLoader", KYXGAME_CLASSLOADER);
		}
	}

	public static void loadDex(Activity activity, String dexPath, String resPath) {
		// A missing dex file, or a call made before init, leaves loaded false, so a later call can
		// still succeed.
		if (ORIGINAL_CLASSLOADER != null && new File(dexPath).exists() && !loaded) {
			KyxGameDexLoader dexLoader = new KyxGameDexLoader(dexPath, resPath, getNativeLibraryPath(activity), ORIGINAL_CLASSLOADER);
			KyxGameClassLoader.setClassLoader(dexLoader, dexPath);
			loaded = true;
		}
	}

	/**
	 * On Gingerbread and later this reads ApplicationInfo.nativeLibraryDir by reflection, and
	 * earlier releases use dataDir/lib. A reflection failure is rethrown as a RuntimeException
	 * rather than swallowed.
	 */
	public static String getNativeLibraryPath(Context context) {
		String nativeLibraryPath = null;
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			Class<?> cl = applicationInfo.getClass();
			try {
				Field f = cl.getDeclaredField("nativeLibraryDir");
				nativeLibraryPath = (String) f.get(applicationInfo);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			File libPath = new File(applicationInfo.dataDir, "lib");
			nativeLibraryPath = libPath.getAbsolutePath();
		}
		return nativeLibraryPath;
	}
}
