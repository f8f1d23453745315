/*
 * Finds two storage paths: a data-package directory and an assets file. Each getter first calls a
 * same-named static method on a remote connector class, loaded by reflection through CONTEXT's
 * class loader, and caches any non-empty result in a static field. When that lookup gives nothing,
 * it falls back to computed external-storage locations, which are never cached. setContext must
 * run before either getter, and setAssets before the data-package suffix read.
 */
package com.selvatix.gamepad.sdk.shell.connect;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class ClientConnector {
	/**
	 * Public and static; both getters dereference it, so calling either before setContext throws
	 * outside their try blocks.
	 */
	public static Context CONTEXT;
	private static String PATH = null;
	private static String ASSETS_PATH = null;
	private static AssetManager ASSETS = null; 
	
	/**
	 * PATH is kept for this method alone; getAssetsPath keeps its own in ASSETS_PATH.
	 */
	public static String getDatapackagePath() {
	    // While PATH is empty the reflective lookup is retried on every call; a non-empty result
	    // is kept for the process.
	    if(TextUtils.isEmpty(PATH)) {
	        try {
	            Log.i("suwan_connect", "class forname");
	            Class<?> clazz = CONTEXT.getClassLoader().loadClass("com.selvatix.gamepad.sdk.remote.KYXClientConnector");
	            
	            Log.i("suwan_connect", "getMethod");
	            Method method = clazz.getMethod("getDatapackagePath", new Class<?>[]{});
	            Log.i("suwan_connect", "invoke");
	            PATH = (String) method.invoke(null, new Object[]{});
	            if(!TextUtils.isEmpty(PATH)) {
	                // The first line of the kyx_gamesuffix asset is appended. If the read fails
	                // or the asset is empty, the suffix is "" and PATH ends in "/".
	                PATH += ("/" + getSuffix());
	            }
	        } catch(Throwable e) {
	            e.printStackTrace();
	        }
	    }
	    if(!TextUtils.isEmpty(PATH)) {
          return PATH;
	    }
	    // Fallback paths are not stored in PATH. This package-name branch returns the app's
	    // Android/data/<package>/files/ directory without checking storage state.
	    if(CONTEXT.getPackageName().contains("gameloft")) {
	        String dataPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"+CONTEXT.getPackageName()
                    + "/files";
            dataPath = dataPath + "/";
            Log.i("kyx_path_nomarket", "path:" + dataPath);
            return dataPath;
	    } else {
	        // Other packages get Android/obb/<package>/, for example
	        // <external>/Android/obb/com.x.y/ for com.x.y, but only while external storage is
	        // mounted.
	        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
	            String dataPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/"+CONTEXT.getPackageName()
                        + "/";
               Log.i("kyx_path_nomarket", "path:" + dataPath);
               return dataPath;
           }
	    }
	    // Reached only with storage unmounted and no connector path, so it returns null or an
	    // empty string.
	    return PATH;
	    
	}
	
	public static String getAssetsPath() {
	    if(TextUtils.isEmpty(ASSETS_PATH)) {
	    	try {
	            Log.i("suwan_connect", "class forname");
	            Class<?> clazz = CONTEXT.getClassLoader().loadClass("com.selvatix.gamepad.sdk.remote.KYXClientConnector");
	            
	            Log.i("suwan_connect", "getMethod");
	            Method method = clazz.getMethod("getAssetsPath", new Class<?>[]{});
	            Log.i("suwan_connect", "invoke");
	            ASSETS_PATH = (String) method.invoke(null, new Object[]{});
	        } catch(Throwable e) {
	            e.printStackTrace();
	        }
	    }
		String dataPath = null; 
		// The fallback is the file <package>.obb inside Android/obb/<package>/. With storage
		// unmounted and no ASSETS_PATH, the result is null or empty.
		if(TextUtils.isEmpty(ASSETS_PATH) && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			dataPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/"+CONTEXT.getPackageName()
	                + "/"+CONTEXT.getPackageName()+".obb";
			Log.i("kyx_nopath", "dataPath:" + dataPath);
		} else {
			Log.i("kyx_path", "dataPath:" + ASSETS_PATH);
			dataPath = ASSETS_PATH;
		}
		return dataPath;
	}
	
	public static void setContext(Context context) {
		CONTEXT = context;
	}
	
	public static void setAssets(AssetManager assets) {
		ASSETS = assets;
	}
	
	/**
	 * Reads only the first line as UTF-8. A null ASSETS throws inside the try and yields "". The
	 * reader is closed in finally, on the success path as well.
	 */
	private static String getSuffix(){
	    BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(ASSETS.open("kyx_gamesuffix"), "UTF-8"));  
            String suffix = reader.readLine();
            return suffix != null ? suffix : "";
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
                try {
                    if(reader!=null)
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return "";
	}
}
