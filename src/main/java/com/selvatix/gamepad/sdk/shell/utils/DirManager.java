/*
 * A process-wide singleton that picks three base directories in init and builds path strings under
 * them. The internal base lives in the app's files dir. The external base is on shared storage
 * when that is mounted with a non-zero size, and otherwise falls back inside the files dir. The
 * package base is a per-package folder under the external one. init must run first; until then the
 * path getters return null.
 */
package com.selvatix.gamepad.sdk.shell.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class DirManager {
	private static DirManager INSTANCE = new DirManager();
	private File mExternal;
	private File mExternalPackage;
	private File mInternal;

	public enum Location {
		EXTERNAL,
		INTERNAL
	}

	private DirManager() {
	}

	public static DirManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Only the internal directory is created here. The external and package directories are
	 * recorded but not made.
	 */
	public void init(Context context) {
		this.mInternal = new File(context.getFilesDir().getAbsolutePath() + "/selvatix/datas/");
		this.mInternal.mkdirs();
		boolean isCard = false;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			long size = FileUtils.getTotalMemorySize(Environment.getExternalStorageDirectory().getAbsolutePath());
			// A mounted storage volume that reports a total size of zero is treated as absent, so
			// the fallback path below is used.
			if (size > 0) {
				isCard = true;
			}
		}
		String external;
		if (isCard) {
			external = Environment.getExternalStorageDirectory().getAbsolutePath() + "/selvatix/datas/";
		} else {
			// Without usable shared storage, the external base becomes
			// filesDir/external/selvatix/datas/ inside app-private space.
			external = context.getFilesDir().getAbsolutePath() + "/external/selvatix/datas/";
		}
		Log.i("kyx_path", "use:" + external);
		this.mExternal = new File(external);
		// The package name is appended right after the trailing slash, for example
		// /sdcard/selvatix/datas/com.example.game.
		this.mExternalPackage = new File(external + context.getPackageName());
	}

	/**
	 * Any location other than INTERNAL, including null, checks the external base.
	 */
	public boolean exists(Location location, String fileName) {
		File file = this.mExternal;
		if (location == Location.INTERNAL) {
			file = this.mInternal;
		}
		return new File(file, fileName).exists();
	}

	/**
	 * The name is joined with a "/". Callers that pass "/config/md5" get
	 * filesDir/selvatix/datas//config/md5, and java.io.File collapses the doubled separator.
	 */
	public String getInternalAbsolutePath(String fileName) {
		if (this.mInternal != null) {
			return this.mInternal.getAbsolutePath() + "/" + fileName;
		}
		return null;
	}

	/**
	 * Returns null before init. Env passes the result to new File, where the null fails and is
	 * caught by the caller.
	 */
	public String getAbsolutePath(String fileName) {
		if (this.mExternal != null) {
			return this.mExternal.getAbsolutePath() + "/" + fileName;
		}
		return null;
	}

	public String getPackageAbsolutePath(String fileName) {
		if (this.mExternalPackage != null) {
			return this.mExternalPackage.getAbsolutePath() + "/" + fileName;
		}
		return null;
	}
}
