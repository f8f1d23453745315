package com.selvatix.gamepad.sdk.shell;

import static com.selvatix.gamepad.sdk.shell.Shell.asset;
import static com.selvatix.gamepad.sdk.shell.Shell.await;
import static com.selvatix.gamepad.sdk.shell.Shell.behindCheck;
import static com.selvatix.gamepad.sdk.shell.Shell.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selvatix.gamepad.sdk.shell.processor.DexProcessor;
import com.selvatix.gamepad.sdk.shell.processor.StartProcessor;
import com.selvatix.gamepad.sdk.shell.utils.DirManager;
import com.selvatix.gamepad.sdk.shell.utils.Env;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DexProcessorTest {
	private static final String UPDATE = "/res//1/update";

	@Test
	public void dexProcessorUnpacksLoadsAndStartsTheGameWithTheLaunchingExtras() throws Throwable {
		KyxShellActivity activity = behindCheck(new Intent().putExtra("level", 3), "",
				new DexProcessor(), new StartProcessor());
		activity.next();
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);

		byte[] data = asset("kyx_data");
		assertArrayEquals(data, read(DirManager.getInstance().getAbsolutePath(UPDATE)));
		byte[] pack = read(Env.getLoadResource(activity));
		byte[] expected = new byte[data.length - 3];
		System.arraycopy(data, 0, expected, 0, 8091);
		System.arraycopy(data, 8094, expected, 8091, data.length - 8094);
		assertArrayEquals(expected, pack);
		try (ZipFile zip = new ZipFile(Env.getLoadResource(activity))) {
			assertArrayEquals(zip.getInputStream(zip.getEntry("classes.dex")).readAllBytes(),
					read(Env.getLoadDex(activity)));
		}
		Shell.assertDexAttached(activity);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.selvatix.gamepad.sdk.LauncherActivity", started.getComponent().getClassName());
		assertEquals(3, started.getIntExtra("level", 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void md5MismatchCopiesKyxDataAgain() throws Throwable {
		AtomicBoolean next = new AtomicBoolean();
		KyxShellActivity activity = behindCheck(null, "", new DexProcessor(), a -> next.set(true));
		String update = DirManager.getInstance().getAbsolutePath(UPDATE);
		new File(update).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(update)) {
			out.write("damaged".getBytes(StandardCharsets.UTF_8));
		}
		activity.next();
		await(next::get);
		assertArrayEquals(asset("kyx_data"), read(update));
	}

	@Test
	public void envSeedsVersionAndMd5FromAssetsAndWritesThem() throws Throwable {
		KyxShellActivity activity = behindCheck(null, "");
		assertEquals(1, Env.getVersion(activity));
		assertEquals(new String(asset("kyx_md5"), StandardCharsets.UTF_8), Env.getMD5(activity));

		assertFalse(Env.isForceUpdate(activity));
		Env.writeForceUpdate(activity);
		assertTrue(Env.isForceUpdate(activity));

		Env.writeVersion(activity, 5);
		Env.writeMD5(activity, "abc");
		Env.VERSION = -1;
		assertEquals(5, Env.getVersion(activity));
		assertEquals("abc", Env.getMD5(activity));
		assertFalse("the force marker belongs to version 1", Env.isForceUpdate(activity));
		assertTrue(Env.getLoadDex(activity).endsWith("/res/5/dex.jar"));
	}
}
