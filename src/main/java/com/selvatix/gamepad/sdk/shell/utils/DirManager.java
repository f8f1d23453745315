package com.selvatix.gamepad.sdk.shell.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Singleton holding three root directories. Every path getter returns null until init has run.
 */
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

	public void init(Context context) {
		StringBuilder stringBuilder = new StringBuilder(String.valueOf(context.getFilesDir().getAbsolutePath()));
		stringBuilder.append("/selvatix/datas/");
		this.mInternal = new File(stringBuilder.toString());
		// Only the internal directory is created here. The external roots are only resolved to
		// paths.
		this.mInternal.mkdirs();
		boolean isCard = false;
		// External storage is used only when it is mounted and reports a nonzero total size.
		// Otherwise a private folder under filesDir takes its place, so mExternal is always set
		// after init.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			long size = FileUtils.getTotalMemorySize(Environment.getExternalStorageDirectory().getAbsolutePath());
			if (size > 0) {
				isCard = true;
			}
		}
		StringBuilder stringBuilder2;
		if (isCard) {
			StringBuilder stringBuilder3 = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().getAbsolutePath()));
			stringBuilder3.append("/selvatix/datas/");
			stringBuilder = stringBuilder3;
		} else {
			stringBuilder2 = new StringBuilder(String.valueOf(context.getFilesDir().getAbsolutePath()));
			stringBuilder2.append("/external/selvatix/datas/");
			stringBuilder = stringBuilder2;
		}
		Log.i("kyx_path", "use:" + stringBuilder.toString());
		this.mExternal = new File(stringBuilder.toString());
		// The package name is appended right after the trailing slash, for example
		// /sdcard/selvatix/datas/com.example.game.
		stringBuilder2 = new StringBuilder(String.valueOf(stringBuilder.toString()));
		stringBuilder2.append(context.getPackageName());
		this.mExternalPackage = new File(stringBuilder2.toString());
	}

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
			StringBuilder stringBuilder = new StringBuilder(String.valueOf(this.mInternal.getAbsolutePath()));
			stringBuilder.append("/");
			stringBuilder.append(fileName);
			return stringBuilder.toString();
		}
		return null;
	}

	public String getAbsolutePath(String fileName) {
		if (this.mExternal != null) {
			StringBuilder stringBuilder = new StringBuilder(String.valueOf(this.mExternal.getAbsolutePath()));
			stringBuilder.append("/");
			stringBuilder.append(fileName);
			return stringBuilder.toString();
		}
		return null;
	}

	public String getPackageAbsolutePath(String fileName) {
		if (this.mExternalPackage != null) {
			StringBuilder stringBuilder = new StringBuilder(String.valueOf(this.mExternalPackage.getAbsolutePath()));
			stringBuilder.append("/");
			stringBuilder.append(fileName);
			return stringBuilder.toString();
		}
		return null;
	}
}
