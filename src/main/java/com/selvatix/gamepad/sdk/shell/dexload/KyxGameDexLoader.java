package com.selvatix.gamepad.sdk.shell.dexload;

import dalvik.system.DexClassLoader;

/**
 * Loads the game's dex extracted from the pack.
 */
public class KyxGameDexLoader extends DexClassLoader {

	public KyxGameDexLoader(String dexPath, String optimizedDirectory, String libraryPath, ClassLoader parent) {
		super(dexPath, optimizedDirectory, libraryPath, parent);
	}
}
