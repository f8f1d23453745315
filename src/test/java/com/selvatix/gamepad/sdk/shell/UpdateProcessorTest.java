package com.selvatix.gamepad.sdk.shell;

import static com.selvatix.gamepad.sdk.shell.Shell.await;
import static com.selvatix.gamepad.sdk.shell.Shell.behindCheck;
import static com.selvatix.gamepad.sdk.shell.Shell.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;

import com.selvatix.gamepad.sdk.shell.processor.Processor;
import com.selvatix.gamepad.sdk.shell.processor.UpdateProcessor;
import com.selvatix.gamepad.sdk.shell.utils.DirManager;
import com.selvatix.gamepad.sdk.shell.utils.Env;
import com.selvatix.gamepad.sdk.shell.utils.FileUtils;
import com.selvatix.gamepad.sdk.shell.utils.RefUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import updateserver.UpdateServer;

/** The update step against the stand-in update server, reached through the JVM's proxy settings. */
@RunWith(RobolectricTestRunner.class)
public class UpdateProcessorTest {
	@Rule
	public TemporaryFolder updates = new TemporaryFolder();
	private UpdateServer server;
	private final AtomicBoolean next = new AtomicBoolean();
	private KyxShellActivity activity;

	@Before
	public void start() throws Throwable {
		server = new UpdateServer(updates.getRoot(), 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		activity = behindCheck(null, "");
	}

	@After
	public void stop() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private File serve(String name) throws Exception {
		File file = updates.newFile(name);
		Files.write(file.toPath(), ("game " + name).getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** The chain goes on into a step that only notes it was reached. */
	@SuppressWarnings("unchecked")
	private void expectNext() throws Throwable {
		next.set(false);
		((LinkedList<Processor>) RefUtil.getFieldValue(activity, "mProcessor")).add(a -> next.set(true));
	}

	private void runUpdate() throws Throwable {
		expectNext();
		new UpdateProcessor().process(activity);
		await(next::get);
	}

	private static File res(String path) {
		return new File(DirManager.getInstance().getAbsolutePath("/res//" + path));
	}

	private static File config(String name) {
		return new File(DirManager.getInstance().getInternalAbsolutePath("/config/" + name));
	}

	@Test
	public void forcedNewerVersionIsDownloadedCheckedAndApplied() throws Throwable {
		File served = serve("2-force");
		runUpdate();
		assertEquals(2, Env.getVersion(activity));
		assertEquals(FileUtils.getFileMD5String(served), Env.getMD5(activity));
		assertArrayEquals(Files.readAllBytes(served.toPath()), read(res("2/update").getPath()));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void unforcedNewerVersionIsSavedAndAppliedOnALaterStart() throws Throwable {
		File served = serve("3");
		runUpdate();
		await(() -> config("updatejson").exists());
		assertEquals(1, Env.getVersion(activity));
		assertArrayEquals(Files.readAllBytes(served.toPath()), read(res("3/update").getPath()));

		runUpdate();
		assertEquals(3, Env.getVersion(activity));
		assertEquals(FileUtils.getFileMD5String(served), Env.getMD5(activity));
		assertFalse(config("updatejson").exists());
	}

	@Test
	public void noRowsOrNoNewerVersionGoesStraightOn() throws Throwable {
		runUpdate();
		serve("1");
		config("checkupdate").delete();
		runUpdate();
		assertEquals(1, Env.getVersion(activity));
		assertFalse(res("1").exists());
	}

	@Test
	public void downloadWithWrongMd5IsDeleted() throws Throwable {
		serve("2-force");
		UpdateProcessor processor = new UpdateProcessor();
		RefUtil.setFieldValue(processor, "mActivity", activity);
		expectNext();
		processor.onCompleting(activity, 2, "http://api.gamehub.example/tvapi/files/2-force", "0123", true, "{}");
		await(next::get);
		assertFalse(res("2/updatetemp").exists());
		assertFalse(res("2/update").exists());
		assertEquals(1, Env.getVersion(activity));
	}

	@Test
	public void checkOnlyEveryFourHours() throws Throwable {
		serve("2-force");
		for (long age : new long[] {3, 5}) {
			config("checkupdate").getParentFile().mkdirs();
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(config("checkupdate")))) {
				out.writeLong(System.currentTimeMillis() - age * 3600 * 1000);
			}
			runUpdate();
			assertEquals(age == 3 ? 1 : 2, Env.getVersion(activity));
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void failedUnforcedDownloadHandsOnOnlyOnce() throws Throwable {
		// A reply whose download address has no server; loopback addresses bypass the proxy.
		HttpServer check = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		check.createContext("/", exchange -> {
			byte[] body = "{\"rows\":[{\"version\":3,\"url\":\"http://127.0.0.1:9/3\",\"md5\":\"00\",\"force\":\"0\"}]}"
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		check.start();
		System.setProperty("http.proxyPort", String.valueOf(check.getAddress().getPort()));
		try {
			AtomicInteger after = new AtomicInteger();
			expectNext();
			((LinkedList<Processor>) RefUtil.getFieldValue(activity, "mProcessor")).add(a -> after.incrementAndGet());
			new UpdateProcessor().process(activity);
			await(next::get);
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getClass().getSimpleName().equals("CheckUpdateThread")) {
					thread.join();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, after.get());
		} finally {
			check.stop(0);
		}
	}
}
