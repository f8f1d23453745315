/*
 * Prepares and loads the code package off the main thread, then hands control back to the
 * activity. process stores the activity and starts LoadDexThread. That thread makes sure the
 * update file for the current channel and version exists and matches the stored MD5, re-extracting
 * it from the kyx_data asset when it does not. It then derives the resource and dex files when
 * either is missing, loads the dex, initialises GamepadController and calls next. Any copy or load
 * failure becomes a RuntimeException on that thread, so next is not reached.
 */
package com.selvatix.gamepad.sdk.shell.processor;

import com.selvatix.gamepad.sdk.shell.KyxShellActivity;
import com.selvatix.gamepad.sdk.shell.gamepad.GamepadController;
import com.selvatix.gamepad.sdk.shell.utils.DexUtils;
import com.selvatix.gamepad.sdk.shell.utils.DirManager;
import com.selvatix.gamepad.sdk.shell.utils.Env;
import com.selvatix.gamepad.sdk.shell.utils.FileUtils;
import com.selvatix.gamepad.sdk.shell.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 
 * Dex相关处理
 * <ol>
 * <li>copyBaseResource(资源不存在或MD5不一致时)</li>
 * <li>isFilePrepared</li>
 * <li>copyResourceFile</li>
 * <li>copyDexFile</li>
 * <li>loadDex</li>
 * </ol>
 */
public class DexProcessor implements Processor{

	private KyxShellActivity mActivity;
	/**
	 * mVersion, mMD5 and mResPath are first filled from Env's stored values in run, then replaced
	 * by the base values whenever copyBaseResource runs.
	 */
	private int mVersion;
	private String mMD5;
	private String mResPath;

	@Override
	public void process(KyxShellActivity activity) {
		mActivity = activity;
		Logger.i(Logger.TAG.SHELL_PROCESSOR, getClass().getSimpleName());
		new LoadDexThread().start();
	}

	/**
	 * 加载Dex
	 */
	private void loadDex() {
		
		try {
			DexUtils.init(mActivity);
			String dex = Env.getLoadDex(mActivity);
			String tmp = Env.getDexTemp(mActivity);

			// Creates the temp directory and its parents before DexUtils.loadDex receives the
			// path; the result of mkdirs is ignored.
			new File(tmp).mkdirs();

			DexUtils.loadDex(mActivity, dex, tmp);
			// Reached only if loading did not throw.
			GamepadController.init(mActivity);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 判断资源文件是否已经准备好
	 */
	private boolean isFilePrepared() {
		
		String res = Env.getLoadResource(mActivity);
		String dex = Env.getLoadDex(mActivity);
		
		File resFile = new File(res);
		File dexFile = new File(dex);
		// Checks existence only, not content. If either file is missing, run redoes both copy
		// steps.
		return resFile.exists() && dexFile.exists();
	}

	/**
	 * 释放Dex文件
	 */
	private void copyDexFile() {

		ZipFile zipFile = null;
		InputStream dexIn = null;
		OutputStream dexOut = null;
		try {
			String res = Env.getLoadResource(mActivity);
			String dex = Env.getLoadDex(mActivity);

			zipFile = new ZipFile(new File(res));
			// If the archive has no classes.dex entry, getEntry returns null and getInputStream
			// throws, which surfaces as a RuntimeException.
			ZipEntry dexEntry = zipFile.getEntry("classes.dex");
			dexIn = zipFile.getInputStream(dexEntry);

			dexOut = FileUtils.createOutputStream(dex);
			byte[] buff = new byte[1024];
			int len = 0;
			while ((len = dexIn.read(buff)) != -1) {
				dexOut.write(buff, 0, len);
			}
		} catch (Throwable e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if (null != dexOut) {
					dexOut.close();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

			try {
				if (null != dexIn) {
					dexIn.close();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

			try {
				if (null != zipFile) {
					zipFile.close();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 释放资源文件
	 */
	private void copyResourceFile() {

		InputStream resIn = null;
		OutputStream resOut = null;
		try {
			resIn = new FileInputStream(mResPath);
			String res = Env.getLoadResource(mActivity);
			resOut = FileUtils.createOutputStream(res);

			byte[] buff = new byte[8091];
			int len = 0;
			// Copies one 8091-byte block, discards the next three bytes, then copies the rest.
			// With a full first read, a 10,000-byte source yields bytes 0–8090 and 8094–9999, or
			// 9,997 bytes in total.
			resIn.read(buff);
			resOut.write(buff);
			// 跳过3个字节
			resIn.read();
			resIn.read();
			resIn.read();
			while ((len = resIn.read(buff)) != -1) {
				resOut.write(buff, 0, len);
			}
		} catch (Throwable e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if (null != resOut) {
					resOut.close();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

			try {
				if (null != resIn) {
					resIn.close();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 释放Assets下的kyx_data资源文件
	 */
	private void copyBaseResource() {
		try {
			mVersion = Env.getBaseVersion(mActivity);
			// Uses the same path formula as run but with the base version, so the asset lands in
			// that version's directory.
			mResPath = DirManager.getInstance().getAbsolutePath(
					"/res/" + Env.getChannel(mActivity) + "/" + mVersion
							+ "/update");
			mMD5 = Env.getBaseMD5(mActivity);
			InputStream ins = mActivity.getAssets().open("kyx_data");
			OutputStream ous = FileUtils.createOutputStream(mResPath);
			FileUtils.in2Out(ins, ous);
			// The version and MD5 are stored only after the asset has been copied, so a failed
			// copy leaves the previous values in place.
			Env.writeVersion(mActivity, mVersion);
			Env.writeMD5(mActivity, mMD5);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 工作线程
	 */
	private class LoadDexThread extends Thread {

		@Override
		public void run() {
			// Reads the stored version and MD5, which copyBaseResource writes.
			mVersion = Env.getVersion(mActivity);
			mMD5 = Env.getMD5(mActivity);
			mResPath = DirManager.getInstance().getAbsolutePath(
					"/res/" + Env.getChannel(mActivity) + "/" + mVersion
							+ "/update");
			File resDir = new File(mResPath);
			// A missing directory or an MD5 mismatch for the file at mResPath both lead to
			// re-extracting the base asset.
			if(!resDir.exists()){
				copyBaseResource();
			}else{
				//比较两个文件的MD5是否一致 不一致重新复制
				if(!Env.checkMD5(mResPath, mMD5)){
					copyBaseResource();
				}
			}

			if (!isFilePrepared()) {
				// The order matters: copyDexFile reads the resource file that copyResourceFile has
				// just written.
				copyResourceFile();
				copyDexFile();
			}
			loadDex();
			// Called on this worker thread, and only after loadDex returns normally.
			mActivity.next();
		}
	}
}
