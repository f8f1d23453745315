/*
 * Intercepts every generic motion event and every key event except volume up, volume down and
 * mute, handing them to GamepadController instead of the normal Activity dispatch. The
 * dispatchMy... and ...Replace methods call the superclass dispatch directly, so events passed to
 * them are delivered normally and do not re-enter the overrides. wake keeps the screen on, and the
 * static helpers classify a device and read a data path from ClientConnector.
 */
package com.selvatix.gamepad.sdk.shell.test;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.selvatix.android.hardware.gamecontroller.ControllerUtils;
import com.selvatix.gamepad.sdk.shell.connect.ClientConnector;
import com.selvatix.gamepad.sdk.shell.gamepad.GamepadController;

public class TestActivity extends Activity {
    public static void log() {
        Log.i("kyx", "llllll");
    }

    /**
     * The flag stays on this window until it is cleared.
     */
    public void wake() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Returns 2 for a device that ControllerUtils treats as a gamepad and -1 for anything else.
     */
    public static int getDeviceType(InputDevice device) {
        if (ControllerUtils.isGamepad(device)) {
            return 2;
        }
        return -1;
    }

    public static String getSaveFilePath(Context context) {
        String mDatapackagePath = null;
        try {
            mDatapackagePath = ClientConnector.getDatapackagePath();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return mDatapackagePath;
    }

    /**
     * Returning false for the volume keys, without calling super, leaves them unconsumed so they
     * fall through to the system. Returning true for every other key stops further dispatch. The
     * result of GamepadController.onKey is ignored.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean consume;
        // Volume up, volume down and mute are left to the system
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
                || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_MUTE) {
            consume = false;
        } else {
            GamepadController.onKey(event, this);
            consume = true;
        }
        return consume;
    }

    /**
     * Always returns true, so no generic motion event reaches the views through this path. Only
     * dispatchMyMotionEvent delivers one to them.
     */
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        GamepadController.onGenericMotionEvent(ev, this);
        return true;
    }

    public void dispatchMyMotionEvent(MotionEvent ev) {
        dispatchGenericMotionEventReplace(ev);
    }

    public void dispatchMyKeyEvent(KeyEvent ev) {
        dispatchKeyEventReplace(ev);
    }

    /**
     * Calls the superclass directly, so the interception in the override above is skipped.
     */
    public boolean dispatchGenericMotionEventReplace(MotionEvent e) {
        return super.dispatchGenericMotionEvent(e);
    }

    public boolean dispatchKeyEventReplace(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }
}
