// Stand-in for the game SDK's connector to the game client, which the pack's dex carries: it
// answers the data package and assets paths it was given (null when the client is not connected).
package com.selvatix.gamepad.sdk.remote;

public class KYXClientConnector {
	public static String datapackagePath;
	public static String assetsPath;

	public static String getDatapackagePath() {
		return datapackagePath;
	}

	public static String getAssetsPath() {
		return assetsPath;
	}
}
