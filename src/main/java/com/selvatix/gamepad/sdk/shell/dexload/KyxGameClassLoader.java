package com.selvatix.gamepad.sdk.shell.dexload;

/**
 * Stands in the package info in place of the app's class loader. Once a dex loader is attached,
 * each class is asked of it first, then of the original loader.
 */
public class KyxGameClassLoader extends ClassLoader {
	private static ClassLoader DEX_LOADER;
	private static String DEX_PATH;

	public KyxGameClassLoader(ClassLoader original) {
		super(original);
	}

	public static void setClassLoader(ClassLoader dexLoader, String dexPath) {
		DEX_LOADER = dexLoader;
		DEX_PATH = dexPath;
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		ClassLoader dexLoader = DEX_LOADER;
		if (dexLoader != null) {
			try {
				return dexLoader.loadClass(name);
			} catch (ClassNotFoundException e) {
				// 不在dex中, 交给原始的ClassLoader
			}
		}
		return getParent().loadClass(name);
	}

	@Override
	public String toString() {
		return "KyxGameClassLoader[" + DEX_PATH + "]";
	}
}
