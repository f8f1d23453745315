package com.selvatix.gamepad.sdk.shell.utils;

import android.os.StatFs;

import com.selvatix.gamepad.sdk.shell.processor.UpdateProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class FileUtils {

	/**
	 * Opens the file for writing, making its parent folders first.
	 */
	public static FileOutputStream createOutputStream(String path) throws IOException {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		return new FileOutputStream(file);
	}

	/**
	 * Copies everything from in to out, then closes both.
	 */
	public static void in2Out(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buff = new byte[8192];
			int len;
			while ((len = in.read(buff)) != -1) {
				out.write(buff, 0, len);
			}
			out.flush();
		} finally {
			try {
				in.close();
			} finally {
				out.close();
			}
		}
	}

	/**
	 * Total size in bytes of the file system that holds path.
	 */
	public static long getTotalMemorySize(String path) {
		StatFs stat = new StatFs(path);
		return stat.getBlockCountLong() * stat.getBlockSizeLong();
	}

	/**
	 * MD5 of the file's bytes as lower-case hex.
	 */
	public static String getFileMD5String(File file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buff = new byte[8192];
			int len;
			while ((len = in.read(buff)) != -1) {
				digest.update(buff, 0, len);
			}
		} finally {
			in.close();
		}
		return UpdateProcessor.toHexString(digest.digest());
	}
}
