package com.selvatix.gamepad.sdk.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.selvatix.gamepad.sdk.LauncherActivity;
import com.selvatix.gamepad.sdk.shell.dexload.KyxGameClassLoader;
import com.selvatix.gamepad.sdk.shell.dexload.KyxGameDexLoader;
import com.selvatix.gamepad.sdk.shell.processor.Processor;
import com.selvatix.gamepad.sdk.shell.utils.DexUtils;
import com.selvatix.gamepad.sdk.shell.utils.DirManager;
import com.selvatix.gamepad.sdk.shell.utils.Env;
import com.selvatix.gamepad.sdk.shell.utils.RefUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Puts a KyxShellActivity in the state that onCreate's else branch leaves, behind the refused check. */
final class Shell {

	static KyxShellActivity behindCheck(Intent intent, String channel, Processor... chain) throws Throwable {
		Bundle meta = new Bundle();
		meta.putString("kyx_channel", channel);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.selvatix.pspgame").applicationInfo.metaData = meta;
		Env.VERSION = -1;
		for (String name : new String[] {"ORIGINAL_CLASSLOADER", "KYXGAME_CLASSLOADER"}) {
			staticField(DexUtils.class, name).set(null, null);
		}
		staticField(DexUtils.class, "loaded").set(null, false);
		KyxGameClassLoader.setClassLoader(null, null);
		// Android's process start stores the app's class loader in the package info before any activity runs.
		RefUtil.setFieldValue(packageInfo(RuntimeEnvironment.getApplication()), "mClassLoader", Shell.class.getClassLoader());
		KyxShellActivity activity = Robolectric.buildActivity(KyxShellActivity.class, intent).create().get();
		DirManager.getInstance().init(activity);
		RefUtil.setFieldValue(activity, "mDir", DirManager.getInstance());
		RefUtil.setFieldValue(activity, "mProcessor", new LinkedList<Processor>(Arrays.asList(chain)));
		return activity;
	}

	private static Object packageInfo(Application app) throws Throwable {
		return RefUtil.getFieldValue(RefUtil.getFieldValue(app, "mBase"), "mPackageInfo");
	}

	/** The package info hands out a KyxGameClassLoader over the app's loader, with the game dex attached. */
	static void assertDexAttached(Activity activity) throws Throwable {
		ClassLoader loader = (ClassLoader) RefUtil.getFieldValue(packageInfo(activity.getApplication()), "mClassLoader");
		assertTrue(String.valueOf(loader), loader instanceof KyxGameClassLoader);
		assertSame(Shell.class.getClassLoader(), loader.getParent());
		assertTrue(staticField(KyxGameClassLoader.class, "DEX_LOADER").get(null) instanceof KyxGameDexLoader);
		assertEquals(Env.getLoadDex(activity), staticField(KyxGameClassLoader.class, "DEX_PATH").get(null));
		assertSame(LauncherActivity.class, loader.loadClass(LauncherActivity.class.getName()));
		System.out.println("dex attached: " + loader + " over " + loader.getParent());
	}

	static Field staticField(Class<?> cls, String name) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static Object call(Object target, String name, Object... args) throws Throwable {
		for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
			for (Method method : cls.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == args.length) {
					method.setAccessible(true);
					return method.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Runs the main looper until done holds, for work that background threads hand back. */
	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	static byte[] asset(String name) throws Exception {
		return read("src/main/assets/" + name);
	}
}
