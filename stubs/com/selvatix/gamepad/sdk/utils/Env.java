// Stand-in for the game SDK's Env, which the pack's dex carries: whether the virtual key device is
// connected.
package com.selvatix.gamepad.sdk.utils;

public class Env {
	public static boolean vitrualKeyConnected;

	public static boolean isVitrualKeyConnect() {
		return vitrualKeyConnected;
	}
}
