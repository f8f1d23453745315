package com.selvatix.android.hardware.gamecontroller;

import android.view.InputDevice;

public class ControllerUtils {

	/**
	 * A device is a gamepad when it reports the gamepad or the joystick source.
	 */
	public static boolean isGamepad(InputDevice device) {
		int sources = device.getSources();
		return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
				|| (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
	}
}
