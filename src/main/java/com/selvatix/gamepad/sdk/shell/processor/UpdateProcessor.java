/*
 * Decides whether to ask a remote server for a newer resource version, downloads and checks the
 * file, and records which version the host activity should use next. process() runs first and sets
 * mActivity, which the worker thread and every helper use. It either starts CheckUpdateThread or
 * applies a stored update description. That thread sends a signed GET request, and onCompleting()
 * then downloadUpdates() fetch the file and verify its MD5. Every path ends by calling
 * mActivity.next() exactly once, so the activity's processor chain continues whether the update
 * succeeds, fails or is skipped.
 */
package com.selvatix.gamepad.sdk.shell.processor;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.selvatix.gamepad.sdk.shell.KyxShellActivity;
import com.selvatix.gamepad.sdk.shell.utils.DirManager;
import com.selvatix.gamepad.sdk.shell.utils.Env;
import com.selvatix.gamepad.sdk.shell.utils.FileUtils;
import com.selvatix.gamepad.sdk.shell.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateProcessor implements Processor {

	/**
	 * Set by process(); every later method and the worker thread read it, so process() must run
	 * before any of them.
	 */
	private KyxShellActivity mActivity;
	/**
	 * Created lazily on the UI thread by showDialog() and reused for every later forced download.
	 */
	private ProgressDialog mDialog;
	/**
	 * Runs the network check off the UI thread; any exception falls through to the outer catch,
	 * which still advances the chain.
	 */
	private class CheckUpdateThread extends Thread {

		public void run() {
			HttpURLConnection connection = null;
			InputStream inputStream = null;
			try {
				int baseVersion = Env.getBaseVersion(mActivity);
				int currentVersion = Env.getVersion(mActivity);
				String mac = getMacAddress();
				String channel = Env.getChannel(mActivity);
				String packagename = mActivity.getPackageName();

				StringBuilder builder = new StringBuilder();
				// Null values are sent as empty parameters, so a device that reports no MAC still
				// produces a well-formed query.
				builder.append("mac=").append(URLEncoder.encode((mac!=null ? mac : ""),"UTF-8"))
				.append("&baseVersion=").append(baseVersion)
				.append("&currentVersion=").append(currentVersion)
				.append("&channel=").append(URLEncoder.encode((channel!=null ? channel : ""),"UTF-8"))
				.append("&packagename=").append(URLEncoder.encode((packagename!=null ? packagename : ""),"UTF-8"));
				String paramString = builder.toString();
				
				String destUrl = "http://api.gamehub.example/tvapi/checkupdates.php";
				String url = destUrl;
				// Appends a key computed from the host, path and parameters, so the server can
				// match it against the exact query string.
				String extParams = createGetURL(destUrl,paramString);
				url += "?" + extParams;
				Log.i("kyx_update", "update url:"+url);
				
				connection = (HttpURLConnection) new URL(url)
						.openConnection();
				connection.setConnectTimeout(3000);
				connection.setReadTimeout(5000);
				
				inputStream = connection.getInputStream();

				byte[] buff = new byte[1024];
				int len = -1;
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				while ((len = inputStream.read(buff)) != -1) {
					outputStream.write(buff, 0, len);
				}
				buff = outputStream.toByteArray();
				String content = new String(buff, "UTF-8");
				Log.i("kyx_update", "content:"+content);
				JSONObject jsonObject = new JSONObject(content);
				JSONArray rows = jsonObject.getJSONArray("rows");
				// An empty rows array means the server has no update for this client.
				if (rows.length() > 0) {
					JSONObject row0 = rows.getJSONObject(0);
					int version = row0.getInt("version");
					String downloadpath = row0.getString("url");
					String downloadmd5 = row0.getString("md5");
					String forceStr = row0.getString("force");
					int force = 0;
					// Missing, empty or unparsable values leave force at 0; for example "1" gives
					// a forced update and "abc" is logged and treated as optional.
					if (!TextUtils.isEmpty(forceStr)) {
						try {
							force = Integer.valueOf(forceStr);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
					boolean isForce = (force != 0);
					if (isForce) {
						// Stores the force flag before downloading, so checkUpdate() skips the
						// 4-hour throttle on the next launch.
						Env.writeForceUpdate(mActivity);
					}
					onCompleting(mActivity, version, downloadpath,downloadmd5, isForce,content);
					
				} else {
					mActivity.next();
				}
			} catch (Throwable e) {
				e.printStackTrace();
				mActivity.next();
			}finally {
				if (inputStream!=null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (connection!=null) {
					try {
						connection.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * Writes the current time as an 8-byte long that checkUpdate() reads back to throttle how
	 * often the server is queried.
	 */
	private void saveCheckPoint(Context context) {
		DataOutputStream outputStream = null;
		try {
			String checkpointpath = DirManager.getInstance().getInternalAbsolutePath("/config/checkupdate");
			File checkpointFile = new File(checkpointpath);
			File parentFile = checkpointFile.getParentFile();
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}
			outputStream = new DataOutputStream(new FileOutputStream(checkpointFile));
			long time = System.currentTimeMillis();
			outputStream.writeLong(time);
		}catch (Throwable e) {
			e.printStackTrace();
		}finally {
			if (outputStream!=null) {
				try {
					outputStream.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns an empty string if the WiFi service call throws.
	 */
	private String getMacAddress() {
		String mac = "";
		try {
			WifiManager wifiManager = (WifiManager) mActivity
					.getSystemService(Context.WIFI_SERVICE);
			mac = wifiManager.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mac;
	}

	/**
	 * Returns an empty string when the charset or the MD5 algorithm is unavailable.
	 */
	public static String getMd5(String src, String charSet) {
		String md5Str = "";
		MessageDigest digestObj;
		try {
			digestObj = MessageDigest.getInstance("MD5");
			digestObj.update(src.getBytes(charSet));
			byte[] d = digestObj.digest();
			md5Str = toHexString(d);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return md5Str;
	}

	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Emits two lowercase hex characters per byte, high nibble first. Masking keeps negative bytes
	 * in range, so byte 0xA3 (-93) becomes "a3".
	 */
	public static String toHexString(byte[] b) { // 二进制转字符串
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[b[i] & 0x0f]);
		}
		return sb.toString();
	}
	
	/**
	 * The key is md5(md5(host + path) + params): the scheme and query are left out of the inner
	 * hash, and the outer hash covers the exact parameter string. If URI parsing fails, the
	 * parameters are returned without a key.
	 */
	public static String createGetURL(String baseurl, String params) {
		try {
			URI baseURI = new URI(baseurl);
			String host = baseURI.getHost();
			String pathString = host + baseURI.getPath();

			String key = getMd5(pathString, "UTF-8");
			key = getMd5(key + params, "UTF-8");

			StringBuilder builder = new StringBuilder();
			builder.append(params).append("&key=").append(key);
			return builder.toString();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return params;
	}
	

	/**
	 * Only a strictly higher server version downloads anything; an equal or lower version, or an
	 * empty download URL, just advances the chain.
	 */
	public void onCompleting(Context context, int version,String downloadpath, String downloadmd5, boolean isForce,String json) throws Throwable {
		int localVersion = Env.getVersion(context);
		if (version > localVersion ) {
			Log.i("kyx_update", "version low");
			// download
			if (!TextUtils.isEmpty(downloadpath)) {
				downloadUpdates(context, version, downloadpath, downloadmd5, isForce,json);
			}else{
				mActivity.next();
			}
		}else {
			mActivity.next();
		}
	}

	/**
	 * A forced update blocks the chain behind a progress dialog and records the new version
	 * straight away. An optional update advances the chain first, keeps downloading in the
	 * background, and stores the server JSON, which the next launch applies through
	 * replaceUpdate().
	 */
	private void downloadUpdates(Context context, int version,String downloadpath, String downloadmd5, boolean isForce,String json) throws Throwable {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		
		File tempFile = null;
		File resultFile = null;
		HttpURLConnection connection = null;
		boolean handedOn = false;
		try {
			// writing path
			DirManager dirManager = DirManager.getInstance();
			String targetPath = dirManager.getAbsolutePath("/res/"+Env.getChannel(mActivity)+"/" + version + "/update");
			resultFile = new File(targetPath);
			// If a file from an earlier run already matches the MD5, it is reused without
			// downloading.
			if (resultFile.exists()) {
				Log.i("kyx_update", "version file exists");
				boolean check = Env.checkMD5(targetPath, downloadmd5);
				Log.i("kyx_update", "check md5:"+check);
				if (check) {
					Log.i("kyx_update", "local have");
					Env.writeVersion(mActivity, version);
					Env.writeMD5(mActivity, downloadmd5);
					mActivity.next();
					return;
				}
			}
			if (!isForce) {
				mActivity.next();
				handedOn = true;
			}else{
				showDialog();
			}
			Log.i("kyx_update", "download");
			String tempPath = dirManager.getAbsolutePath("/res/"+Env.getChannel(mActivity)+"/" + version + "/updatetemp");
			connection = (HttpURLConnection) new URL(
					downloadpath).openConnection();
			// getContentLength() returns -1 when the size is unknown; in that case no progress is
			// shown.
			long countSize = connection.getContentLength();
			tempFile = new File(tempPath);
			File parentFile = tempFile.getParentFile();
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}
			inputStream = connection.getInputStream();

			outputStream = new FileOutputStream(tempFile);

			byte[] buff = new byte[1024];
			int len = -1;
			long currentSize = 0;
			while ((len = inputStream.read(buff)) != -1) {
				outputStream.write(buff, 0, len);
				if (isForce && countSize > 0) {
					currentSize += len;
					// Dividing as double avoids integer truncation: 512 of 2048 bytes gives 25.0,
					// shown as 25%.
					double percent = 100 * (currentSize / (double) countSize);
					showProgress((int) percent);
				}
			}
		} catch (Throwable e) {
			// The chain has already gone on without this update, so a failed download is only logged
			if (!handedOn) {
				// Before handing on, rethrowing lets the caller's catch in CheckUpdateThread call
				// next(), so the chain still advances once.
				throw e;
			}
			e.printStackTrace();
		} finally {
			if (isForce) {
				dismissDialog();
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		// The file is renamed into place only after the MD5 matches; otherwise the partial or
		// corrupt temp file is deleted, so a later run starts clean.
		if (tempFile!=null && tempFile.exists()) {
			boolean downloadCheck = Env.checkMD5(tempFile.getPath(), downloadmd5);
			Log.i("kyx_update", "download check md5:"+downloadCheck);
			if (downloadCheck) {
				tempFile.renameTo(resultFile);
				if (isForce) {
					Env.writeVersion(mActivity, version);
					Env.writeMD5(mActivity, downloadmd5);
				}else{
					saveUpdateJSON(json);
				}
			} else {
				tempFile.delete();
			}
		}
		
		// A forced download calls next() only here, after the dialog has been dismissed and the
		// version recorded.
		if (isForce) {
			mActivity.next();
		}
	}
	
	/**
	 * Overwrites any previously stored JSON, so only the latest optional update is pending.
	 */
	private void saveUpdateJSON(String json) {
		FileOutputStream outputStream = null;
		try {
			String updatejsonpath = DirManager.getInstance().getInternalAbsolutePath("/config/updatejson");
			File updatejsonFile = new File(updatejsonpath);
			File parentFile = updatejsonFile.getParentFile();
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}
			outputStream = new FileOutputStream(updatejsonFile);
			outputStream.write(json.getBytes("UTF-8"));
		}catch (Throwable e) {
			e.printStackTrace();
		}finally {
			if (outputStream!=null) {
				try {
					outputStream.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Records the pending version and MD5, then deletes the stored file so the same update is
	 * applied only once. If rows is empty, nothing changes and the file is kept.
	 */
	private void replaceUpdate(String json){
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONArray rows = jsonObject.getJSONArray("rows");
			if (rows.length() > 0) {
				JSONObject row0 = rows.getJSONObject(0);
				int version = row0.getInt("version");
				String md5 = row0.getString("md5");
				Env.writeVersion(mActivity, version);
				Env.writeMD5(mActivity, md5);
				
				String updatejsonpath = DirManager.getInstance().getInternalAbsolutePath("/config/updatejson");
				File updatejsonFile = new File(updatejsonpath);
				updatejsonFile.delete();
				Log.i("kyx_update", "replace");
			} 
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns an empty string when no update JSON has been stored or it cannot be read.
	 */
	private String getUpdateJSON() {
		String json = "";
		try {
			String updatejsonpath = DirManager.getInstance().getInternalAbsolutePath("/config/updatejson");
			InputStream inputStream = new FileInputStream(updatejsonpath);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			FileUtils.in2Out(inputStream, outputStream);
			byte[] buff = outputStream.toByteArray();
			json = new String(buff,"UTF-8");
		}catch (Throwable e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * The do/while(false) block lets each rule break out early. A check is due if a forced update
	 * is pending, no checkpoint exists, the checkpoint is unreadable, or at least 4*3600*1000 =
	 * 14,400,000 ms have passed. For example, a checkpoint 3 hours old returns false.
	 */
	private boolean checkUpdate(Context context) {
		boolean check = false;
		do {
			boolean isForce = Env.isForceUpdate(context);
			if (isForce) {
				check = true;
				break;
			}
			String checkPath = DirManager.getInstance().getInternalAbsolutePath("/config/checkupdate");
			File checkFile = new File(checkPath);
			if (checkFile==null || !checkFile.exists()) {
				check = true;
				break;
			}
			DataInputStream inputStream = null;
			try {
				inputStream = new DataInputStream(new FileInputStream(checkFile));
				long time = inputStream.readLong();
				long currentTime = System.currentTimeMillis();
				if (currentTime-time>=4*3600*1000) {
					check = true;
					break;
				}
				check = false;
				break;
			}catch (Throwable e) {
				e.printStackTrace();
				check = true;
				break;
			}finally {
				if (inputStream!=null) {
					try {
						inputStream.close();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		} while (false);
		return check;
	}
	
	@Override
	public void process(KyxShellActivity activity) {
		mActivity = activity;
		Logger.i(Logger.TAG.SHELL_PROCESSOR, getClass().getSimpleName());

		boolean check = checkUpdate(activity);
		Log.i("kyx_update","check:"+check);
		if (check) {
			// The checkpoint is written before the request, so a failed check still waits 4 hours
			// unless a forced update is pending.
			saveCheckPoint(mActivity);
			new CheckUpdateThread().start();
		}else{
			// When no check is due, an update downloaded in an earlier background run is applied
			// now, before the chain continues.
			String json = getUpdateJSON();
			Log.i("kyx_update", "getJson:"+json);
			if (!TextUtils.isEmpty(json)) {
				replaceUpdate(json);
			}
			activity.next();
		}
	}
	
	/**
	 * The dialog is touched only on the UI thread, because this is called from the download
	 * thread.
	 */
	private void showDialog() {
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mDialog==null) {
					mDialog = new ProgressDialog(mActivity);
					mDialog.setMessage("正在更新：0%");
					mDialog.setTitle("快游戏");
					mDialog.setIndeterminate(false);
				}
				if (mDialog!=null && !mDialog.isShowing()) {
					mDialog.show();
				}
			}
		});
	}
	
	private void dismissDialog() {
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mDialog!=null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * Does nothing if showDialog() has not yet created the dialog on the UI thread.
	 */
	private void showProgress(final int progress) {
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mDialog!=null) {
					mDialog.setMessage("正在更新："+progress+"%");
					mDialog.setMax(100);
					mDialog.setProgress(progress);
				}
			}
		});
	}
}
