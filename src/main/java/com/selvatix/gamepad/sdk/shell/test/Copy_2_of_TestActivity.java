/*
 * An Activity that sends each key event and each generic motion event reaching its dispatch
 * overrides through GamepadClient first. If GamepadClient returns a non-null event, that event is
 * dispatched in place of the original. The ...Replace and dispatchMy... methods call the Activity
 * superclass directly, so events given to them skip GamepadClient. Static helpers classify an
 * input device and fetch a data path from ClientConnector.
 */
package com.selvatix.gamepad.sdk.shell.test;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.selvatix.android.hardware.gamecontroller.ControllerUtils;
import com.selvatix.gamepad.sdk.shell.connect.ClientConnector;
import com.selvatix.gamepad.sdk.shell.gamepad.GamepadClient;

public class Copy_2_of_TestActivity extends Activity {
	/**
	 * Returns 2 when ControllerUtils reports a gamepad. Otherwise the try block runs, any
	 * Throwable it raises is printed, and -1 is returned.
	 */
	public static int getDeviceType(InputDevice device) {
		if (ControllerUtils.isGamepad(device)) {
			return 2;
		}
		try {
			WebView view = new WebView(null);
			view.loadUrl("");
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * The context is not read. Any Throwable from ClientConnector leaves the result null.
	 */
	public static String getSaveFilePath(Context context) {
		String mDatapackagePath = null;
		try {
			mDatapackagePath = ClientConnector.getDatapackagePath();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return mDatapackagePath;
	}

	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		// A null from GamepadClient means there is no substitute event, so the original is
		// dispatched unchanged.
		MotionEvent motionEvent = GamepadClient.onGenericMotionEvent(ev, this);
		if (motionEvent == null) {
			motionEvent = ev;
		}
		return dispatchGenericMotionEventReplace(motionEvent);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Going straight to the superclass lets injected events be delivered without re-entering the
	 * override and passing through GamepadClient a second time.
	 */
	public boolean dispatchGenericMotionEventReplace(MotionEvent e) {
		return super.dispatchGenericMotionEvent(e);
	}

	public boolean dispatchKeyEventReplace(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		KeyEvent ev = GamepadClient.onKey(event, this);
		if (ev == null) {
			ev = event;
		}
		return dispatchKeyEventReplace(ev);
	}

	/**
	 * The boolean result of the dispatch is dropped.
	 */
	public void dispatchMyMotionEvent(MotionEvent ev) {
		dispatchGenericMotionEventReplace(ev);
	}

	public void dispatchMyKeyEvent(KeyEvent ev) {
		dispatchKeyEventReplace(ev);
	}
}
