package com.selvatix.gamepad.sdk.shell;

import static com.selvatix.gamepad.sdk.shell.Shell.await;
import static com.selvatix.gamepad.sdk.shell.Shell.behindCheck;
import static com.selvatix.gamepad.sdk.shell.Shell.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.selvatix.gamepad.sdk.shell.processor.DexProcessor;
import com.selvatix.gamepad.sdk.shell.processor.StartProcessor;
import com.selvatix.gamepad.sdk.shell.processor.TencentProcessor;
import com.selvatix.gamepad.sdk.shell.processor.UpdateProcessor;
import com.selvatix.gamepad.sdk.shell.utils.DirManager;
import com.selvatix.gamepad.sdk.shell.utils.Env;
import com.selvatix.gamepad.sdk.shell.utils.RefUtil;
import com.tencent.tvgameaddin.TvGameAddin;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KyxShellActivityTest {
	private static final String LAUNCHER = "/res/drawable/launcher/";

	@Test
	public void startFinishesWhenTheSignatureCheckRefuses() {
		KyxShellActivity activity = Robolectric.buildActivity(KyxShellActivity.class).create().get();
		System.out.println("KyxShellActivity started; signature check refused, finishing: " + activity.isFinishing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void launcherFromExternalStorageShowsAtOnceAndStartsTheChainAfterThreeSeconds() throws Throwable {
		List<String> ran = new ArrayList<>();
		KyxShellActivity activity = behindCheck(null, "mi", a -> ran.add("chain"));
		File png = new File(DirManager.getInstance().getAbsolutePath(LAUNCHER + "mi.png"));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		call(activity, "initLauncher");
		assertNotNull(imageView(activity).getDrawable());
		long start = System.currentTimeMillis();
		await(() -> !ran.isEmpty());
		assertTrue(System.currentTimeMillis() - start >= 2900);
	}

	@Test
	public void launcherFromCopiedAssetsFallsBackToDefault() throws Throwable {
		// A channel with no image of its own, and an empty channel
		for (String channel : new String[] {"mi", ""}) {
			KyxShellActivity activity = behindCheck(null, channel);
			new File(DirManager.getInstance().getAbsolutePath(LAUNCHER + "default.png")).delete();
			call(activity, "initLauncher");
			await(() -> imageView(activity) != null && imageView(activity).getDrawable() != null);
			assertArrayEquals(Shell.asset("selvatix/launcher/default.png"),
					Shell.read(DirManager.getInstance().getAbsolutePath(LAUNCHER + "default.png")));
		}
	}

	private static ImageView imageView(KyxShellActivity activity) {
		try {
			return (ImageView) RefUtil.getFieldValue(activity, "imageView");
		} catch (Throwable e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void rendererStoresGpuString() throws Throwable {
		KyxShellActivity activity = behindCheck(null, "");
		Constructor<?> constructor = Class.forName(KyxShellActivity.class.getName() + "$DemoRenderer")
				.getDeclaredConstructor(KyxShellActivity.class);
		constructor.setAccessible(true);
		Object renderer = constructor.newInstance(activity);
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				(p, m, args) -> (Integer) args[0] == GL10.GL_RENDERER ? "Mali-G52" : "ARM");
		call(renderer, "onSurfaceCreated", gl, null);
		assertEquals("Mali-G52@ARM", Env.GPU);
		assertEquals("Mali-G52@ARM", activity.getSharedPreferences("kyx_prefs", Context.MODE_PRIVATE).getString("gpu", ""));
	}

	@Test
	public void chainRunsUpdateTencentDexStartOnceEachInOrder() throws Throwable {
		// Port 9 of this machine has no server, so the update check fails and hands on, unless
		// -Dhttp.proxyPort names a stand-in update server that runs here (see README).
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", System.getProperty("http.proxyPort", "9"));
		try {
			KyxShellActivity activity = behindCheck(null, "", new UpdateProcessor(), new TencentProcessor(),
					new DexProcessor(), new StartProcessor());
			activity.next();
			await(() -> shadowOf(activity).peekNextStartedActivity() != null);
			activity.next();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			List<String> steps = new ArrayList<>();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SHELL_PROCESSOR")) {
				steps.add(item.msg);
			}
			assertEquals(Arrays.asList("UpdateProcessor", "TencentProcessor", "DexProcessor", "StartProcessor"), steps);
			Shell.assertDexAttached(activity);
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void tencentChannelReachesTheAddInAndOtherChannelsDoNot() throws Throwable {
		for (String channel : new String[] {"mi", "tencent_tv"}) {
			TvGameAddin addin = TvGameAddin.getInstance();
			addin.view = null;
			addin.mode = null;
			addin.intent = null;
			addin.dialogManager.open = true;
			KyxShellActivity activity = behindCheck(null, channel);
			call(activity, "initialize", activity.getWindow().getDecorView());
			Intent intent = new Intent("deliver");
			call(activity, "onNewIntent", intent);
			new StartProcessor().process(activity);
			boolean tencent = channel.startsWith("tencent");
			assertSame(tencent ? activity.getWindow().getDecorView() : null, addin.view);
			assertEquals(tencent ? "handset" : null, addin.mode);
			assertSame(tencent ? intent : null, addin.intent);
			assertEquals(!tencent, addin.dialogManager.open);
		}
	}
}
