/*
 * Lazily builds one shared AssetManager over the asset path reported by ClientConnector, calling
 * addAssetPath by reflection, and caches it with that path in static fields. Each public getter
 * runs the same lazy set-up first, so callers need no explicit init call.
 */
package com.selvatix.gamepad.sdk.shell.utils;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.selvatix.gamepad.sdk.shell.connect.ClientConnector;

import java.lang.reflect.Method;

/**
 * 统一资源加载类
 *
 */
public class ResUtils {

    private static AssetManager mAssets;
    private static String mAssetsPath;


    public static AssetManager getAssets() {
        initAssets();
        return mAssets;
    }

    private static void initAssets() {
        if (mAssets == null) {
            try {
                mAssetsPath = ClientConnector.getAssetsPath();
                // On an empty path nothing is built and mAssets stays null, so the next getter
                // call asks ClientConnector again.
                if (!TextUtils.isEmpty(mAssetsPath)) {
                    AssetManager am = AssetManager.class.getConstructor().newInstance();
                    Method addAssetPathMethod = am.getClass().getDeclaredMethod("addAssetPath", String.class);
                    addAssetPathMethod.setAccessible(true);
                    addAssetPathMethod.invoke(am, mAssetsPath);
                    mAssets = am;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static String getPackageResourcePath(){
        initAssets();
        return mAssetsPath;
    }

    public static String getPackageCodePath(){
        initAssets();
        return mAssetsPath;
    }
}
