/*
 * Wraps gamepad device enumeration and event dispatch. getDeviceIds and getDevice can present an
 * extra device with id 88 alongside the platform's InputDevice list. onKey, onGenericMotionEvent
 * and init pass their arguments to a static controller class that is looked up by name on every
 * call. getDeviceIds depends on CONTEXT being set beforehand, because its class loader is used to
 * read the Env flag, and init does not set it.
 */
package com.selvatix.gamepad.sdk.shell.gamepad;

import android.content.Context;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Static facade that forwards to com.selvatix.gamepad.sdk.controller.GamepadController by
 * reflection. Every failure is caught and printed, so callers get null or the platform value
 * instead of an exception.
 */
public class GamepadClient {
	
	/**
	 * Read only by getDeviceIds, whose Env lookup goes through this context's class loader;
	 * nothing in this class assigns it.
	 */
	public static Context CONTEXT;

	public static int getSources(InputDevice inputDevice) {
		return inputDevice.getSources();
	}
	
	public static int[] getDeviceIds() {
		int[] ids = InputDevice.getDeviceIds();
		
		try{
			// The flag comes from a static no-argument method. A missing class or method, or a
			// null CONTEXT, lands in the catch and leaves ids as the platform list.
			Method method = CONTEXT.getClass().getClassLoader().loadClass("com.selvatix.gamepad.sdk.utils.Env").getMethod("isVitrualKeyConnect");
			boolean isVitrualKeyConnect = (Boolean) method.invoke(null);
			
			if(isVitrualKeyConnect){
				// 虚拟按键设备(id 88)排在最前
				ArrayList<Integer> idArray = new ArrayList<Integer>();
				idArray.add(88);
				for(Integer id : ids){
					idArray.add(id);
				}
				// Copies the boxed list back into a primitive array; for example, platform ids {3,
				// 5} become {88, 3, 5}.
				ids = new int[idArray.size()];
				int index = 0;
				for(Integer id : idArray){
					ids[index++] = id;
				}
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
		return ids;
	}

	public static InputDevice getDevice(int id) {
		
		// Only id 88 takes this path. Every other id, and id 88 when construction throws, falls
		// through to the platform lookup below.
		if(id == 88){
			try{
				// The parameter list must exactly match a hidden constructor of InputDevice. If
				// the running platform declares a different signature, getDeclaredConstructor
				// throws and the catch below handles it.
				Constructor<InputDevice> constructor = InputDevice.class.getDeclaredConstructor(int.class, int.class, int.class, String.class, int.class, int.class, String.class, boolean.class, int.class, int.class,
						KeyCharacterMap.class, boolean.class, boolean.class);
				constructor.setAccessible(true);
				// The first argument is 88, so the built device carries the same id that
				// getDeviceIds prepends.
				return constructor.newInstance(88, 1, 1,"test", 1313, 123123, "descriptor", true, 0x1000611, 0x00000010,
						null, false, false);
			}catch(Throwable e){
				e.printStackTrace();
			}
		}
		return InputDevice.getDevice(id);
	}

	public static KeyEvent onKey(KeyEvent event,Object obj) {
		KeyEvent onKeyEvent = null;
		try{
			// Class.forName is used on each call, so this reaches the class in the sdk.controller
			// package, not the shell GamepadController next to this class.
			Class<?> cls = Class
					.forName("com.selvatix.gamepad.sdk.controller.GamepadController");
			Method clsMethod = cls.getMethod("onKey",KeyEvent.class,Object.class);
			Log.i("kyx_tv", "obj:"+event.getKeyCode());
			// The KeyEvent returned by the static target is passed back unchanged; a null return
			// or any failure yields null.
			onKeyEvent = (KeyEvent) clsMethod.invoke(null,event,obj);
		}catch(Throwable e){
			e.printStackTrace();
		}
		return onKeyEvent;
	}
	
	public static MotionEvent onGenericMotionEvent(MotionEvent motionEvent,Object obj){
		MotionEvent onMotionEvent = null;
		try{
			Class<?> cls = Class
					.forName("com.selvatix.gamepad.sdk.controller.GamepadController");
			Method clsMethod = cls.getMethod("onGenericMotionEvent", MotionEvent.class,Object.class);
			onMotionEvent = (MotionEvent) clsMethod.invoke(null,motionEvent,obj);
		}catch(Throwable e){
			e.printStackTrace();
		}
		return onMotionEvent;
	}
	
	public static void init(Context context){

		try{
			Class<?> cls = Class
					.forName("com.selvatix.gamepad.sdk.controller.GamepadController");
			Method clsMethod = cls.getMethod("init",Context.class);
			clsMethod.invoke(null,context);
		}catch(Throwable e){
			e.printStackTrace();
		}
	}
}
