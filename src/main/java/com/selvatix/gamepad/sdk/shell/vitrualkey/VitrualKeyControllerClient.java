/*
 * Forwards an Activity's init and resume events to a controller class found by name through that
 * Activity's class loader, calling its Init and onResume methods by reflection with no receiver,
 * so both must be static.
 */
package com.selvatix.gamepad.sdk.shell.vitrualkey;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Method;

public class VitrualKeyControllerClient {

    public static void vitrualKeyInit(Activity mActivity) {
        try {
            Log.i("kyx_vitrual", "vitrualKey Init");

            // The class is looked up again on every call; if it or the method is absent, the catch
            // logs the error and the call returns normally.
            Class<?> vitrualKeyController = mActivity.getClassLoader().loadClass("com.selvatix.gamepad.sdk.vitrualkey.VitrualKeyController");
            Method vitrualKeyControllerInit = vitrualKeyController.getMethod("Init", Activity.class);
            vitrualKeyControllerInit.invoke(null,mActivity);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("kyx_vitrual", "vitrualKey Init occur error!!!");
        }

    }

    public static void onResume(Activity mActivity) {
        try {
            Log.i("kyx_vitrual", "game onResume");

            Class<?> vitrualKeyController = mActivity.getClassLoader().loadClass("com.selvatix.gamepad.sdk.vitrualkey.VitrualKeyController");
            Method vitrualKeyControllerOnResume = vitrualKeyController.getMethod("onResume", Activity.class);
            vitrualKeyControllerOnResume.invoke(null, mActivity);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("kyx_vitrual", "game onResume occur error!!!");
        }
    }
}
