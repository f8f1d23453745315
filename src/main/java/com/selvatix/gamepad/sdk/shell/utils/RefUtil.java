package com.selvatix.gamepad.sdk.shell.utils;

import java.lang.reflect.Field;

/**
 * Reads and writes declared fields, looked up from the object's class up its superclasses.
 */
public class RefUtil {

	public static Object getFieldValue(Object obj, String name) throws Throwable {
		return getField(obj, name).get(obj);
	}

	public static void setFieldValue(Object obj, String name, Object value) throws Throwable {
		getField(obj, name).set(obj, value);
	}

	private static Field getField(Object obj, String name) throws NoSuchFieldException {
		for (Class<?> cls = obj.getClass(); cls != null; cls = cls.getSuperclass()) {
			try {
				Field field = cls.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// 继续查找父类
			}
		}
		throw new NoSuchFieldException(name);
	}
}
