/*
 * Keeps the game's installed resource version and MD5 in internal config files, seeded from the
 * bundled kyx_version and kyx_md5 assets. It also derives the paths of the resource pack, the dex
 * file and the dex temp folder for the current version. getVersion caches the number in VERSION,
 * and writeVersion updates the file and the cache together. Every path comes from DirManager, so
 * DirManager must be initialised first. Other helpers read a signing-certificate hash, the channel
 * meta-data and a force-update marker file, and most of them print errors and return -1, 0, false,
 * "" or null.
 */
package com.selvatix.gamepad.sdk.shell.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class Env {
	public static String GPU = "";
	/**
	 * Cache for getVersion, where -1 means not read yet. A stored value of 0 or below is never
	 * treated as cached, so the file is read again on each call.
	 */
	public static int VERSION = -1;

	public static int getSign(Context context) {
		int sign = -1;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 64);
			// Only the first signature counts, because the break leaves after one pass. An empty
			// array gives -1, and a null array fails and is caught, which also gives -1.
			for (Signature sig : info.signatures) {
				sign = sig.toCharsString().hashCode();
				break;
			}
			return sign;
		} catch (Throwable e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static boolean isForceUpdate(Context context) {
		boolean flag = false;
		try {
			// The marker sits under the external root, so version 3 gives
			// externalRoot/res/3/force. Any error yields false.
			File forceFlagFile = new File(DirManager.getInstance().getAbsolutePath("/res/" + getVersion(context) + "/force"));
			flag = forceFlagFile.exists();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * The result is never null: a missing meta-data bundle, a
	 * missing or empty kyx_channel, or an error all give "".
	 */
	public static String getChannel(Activity activity) {
		String channel = "";
		try {
			ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appInfo.metaData;
			if (metaData != null && metaData.size() > 0) {
				channel = metaData.getString("kyx_channel");
				if (TextUtils.isEmpty(channel)) {
					channel = "";
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return channel;
	}

	public static void writeForceUpdate(Context context) {
		OutputStream outputStream = null;
		try {
			File forceFlagFile = new File(DirManager.getInstance().getAbsolutePath("/res/" + getVersion(context) + "/force"));
			File saveFolder = forceFlagFile.getParentFile();
			if (!saveFolder.exists()) {
				saveFolder.mkdirs();
			}
			outputStream = new FileOutputStream(forceFlagFile);
			// Writes a single byte, but only the file's existence matters to isForceUpdate.
			outputStream.write(1);
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static synchronized int getBaseVersion(Context context) {
		InputStream inputStream = null;
		ObjectInputStream objectInputStream = null;
		try {
			// The asset is read as a serialized int, with a stream header followed by four bytes,
			// which matches what writeVersion produces with ObjectOutputStream.writeInt. Any
			// failure returns 0.
			inputStream = context.getAssets().open("kyx_version");
			objectInputStream = new ObjectInputStream(inputStream);
			return objectInputStream.readInt();
		} catch (Throwable e) {
			e.printStackTrace();
			return 0;
		} finally {
			// Closing the object stream also closes the stream beneath it, so the raw stream is
			// closed only when the wrapper was never built.
			if (objectInputStream != null) {
				try {
					objectInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static synchronized int getVersion(Context context) {
		if (VERSION > 0) {
			return VERSION;
		}
		FileInputStream fileInputStream = null;
		ObjectInputStream objectInputStream = null;
		try {
			String filePath = DirManager.getInstance().getInternalAbsolutePath("/config/version");
			File config = new File(filePath);
			// Seed the stored version from the bundled asset on first use
			if (!config.exists()) {
				InputStream baseInputStream = context.getAssets().open("kyx_version");
				FileOutputStream baseOutputStream = FileUtils.createOutputStream(filePath);
				FileUtils.in2Out(baseInputStream, baseOutputStream);
			}
			fileInputStream = new FileInputStream(filePath);
			objectInputStream = new ObjectInputStream(fileInputStream);
			// On failure VERSION keeps its old value, which is -1 on first use, and that value is
			// returned.
			VERSION = objectInputStream.readInt();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (objectInputStream != null) {
				try {
					objectInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return VERSION;
	}

	public static synchronized void writeVersion(Context context, int version) {
		ObjectOutputStream objectOutputStream = null;
		try {
			String filePath = DirManager.getInstance().getInternalAbsolutePath("/config/version");
			FileOutputStream baseOutputStream = FileUtils.createOutputStream(filePath);
			objectOutputStream = new ObjectOutputStream(baseOutputStream);
			// The int is buffered until the close in finally flushes it. VERSION changes only
			// after writeInt returns without throwing.
			objectOutputStream.writeInt(version);
			VERSION = version;
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (objectOutputStream != null) {
				try {
					objectOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static synchronized String getBaseMD5(Context context) {
		InputStream baseInputStream = null;
		try {
			baseInputStream = context.getAssets().open("kyx_md5");
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// Reads the whole asset in 1 KB chunks and decodes it as UTF-8. For example, a
			// 32-character hex digest fits in a single read.
			byte[] buff = new byte[1024];
			while (true) {
				int len = baseInputStream.read(buff);
				if (len != -1) {
					outputStream.write(buff, 0, len);
				} else {
					return new String(outputStream.toByteArray(), "UTF-8");
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		} finally {
			if (baseInputStream != null) {
				try {
					baseInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static synchronized String getMD5(Context context) {
		FileInputStream md5InputStream = null;
		try {
			String filePath = DirManager.getInstance().getInternalAbsolutePath("/config/md5");
			File md5File = new File(filePath);
			// Seed the stored MD5 from the bundled asset on first use
			if (!md5File.exists()) {
				InputStream baseInputStream = context.getAssets().open("kyx_md5");
				FileOutputStream baseOutputStream = FileUtils.createOutputStream(filePath);
				FileUtils.in2Out(baseInputStream, baseOutputStream);
			}
			md5InputStream = new FileInputStream(filePath);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			while (true) {
				int len = md5InputStream.read(buff);
				if (len != -1) {
					outputStream.write(buff, 0, len);
				} else {
					// The text is returned as stored, including any trailing newline, and checkMD5
					// compares it exactly apart from case.
					return new String(outputStream.toByteArray(), "UTF-8");
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		} finally {
			if (md5InputStream != null) {
				try {
					md5InputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * These paths are under the internal root, while the force marker is under the external root.
	 * With version 3 this gives filesDir/selvatix/datas//res/3/pack.
	 */
	public static synchronized String getLoadResource(Context context) {
		return DirManager.getInstance().getInternalAbsolutePath("/res/" + getVersion(context) + "/pack");
	}

	public static synchronized String getLoadDex(Context context) {
		// Like getLoadResource, this is under the internal root, so version 3 gives
		// filesDir/selvatix/datas//res/3/dex.jar.
		return DirManager.getInstance().getInternalAbsolutePath("/res/" + getVersion(context) + "/dex.jar");
	}

	public static synchronized String getDexTemp(Context context) {
		// The trailing slash is kept in the returned string, giving .../res/3/dextemp/.
		return DirManager.getInstance().getInternalAbsolutePath("/res/" + getVersion(context) + "/dextemp/");
	}

	@SuppressLint({"DefaultLocale"})
	public static boolean checkMD5(String path, String md5) {
		try {
			String fileMD5 = FileUtils.getFileMD5String(new File(path));
			// Compares case-insensitively. A null md5 or an unreadable file ends in the catch and
			// returns false.
			if (md5.toLowerCase().equals(fileMD5.toLowerCase())) {
				return true;
			}
			return false;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

	public static synchronized void writeMD5(Context context, String md5) {
		FileOutputStream outputStream = null;
		try {
			String filePath = DirManager.getInstance().getInternalAbsolutePath("/config/md5");
			outputStream = FileUtils.createOutputStream(filePath);
			// Overwrites the file with the raw UTF-8 text, the same form getMD5 reads back. A null
			// md5 fails here and is caught.
			outputStream.write(md5.getBytes("UTF-8"));
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
