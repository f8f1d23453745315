/*
 * Bridges gamepad, lifecycle and dialog calls to classes loaded by name through a stored context's
 * class loader. init must run first: it stores CONTEXT and resolves the event-handling class into
 * clazz. onGenericMotionEvent and onKey reuse clazz, while resume, pause, setInputQueue and the
 * dialog methods look up their target through CONTEXT on every call. onKeyTest is the one method
 * that handles a null CONTEXT itself, by reinitialising from the given activity. All failures are
 * printed and swallowed.
 */
package com.selvatix.gamepad.sdk.shell.gamepad;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.InputQueue;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.selvatix.gamepad.sdk.shell.utils.InitUtils;

import java.lang.reflect.Method;

/**
 * 手柄控制
 */
public class GamepadController {

    public static Context CONTEXT;
    /**
     * Stays null until init loads the class. While it is null, onGenericMotionEvent and onKey hit
     * a NullPointerException inside their try and do nothing, and onKey returns null.
     */
    private static Class clazz = null;

    public static void init(Context context) {
        // Assigned before the class lookup, so CONTEXT is set even if loading fails and the
        // per-call lookups still have a class loader.
        CONTEXT = context;
        try {
            // In this document init is called by DexProcessor right after DexUtils.loadDex
            // returns.
            clazz = CONTEXT.getClassLoader().loadClass("com.selvatix.gamepad.sdk.controller.v3.GameControllerV3");
            Log.i("kyx_clazz", "clazz:"+clazz);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void onGenericMotionEvent(MotionEvent motionEvent, Object obj) {
        try {
            // The Method is looked up again for every event, and whatever the target returns is
            // discarded.
            Method clsMethod = clazz.getMethod("onGenericMotionEvent", MotionEvent.class, Object.class);
            clsMethod.invoke(null, motionEvent, obj);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void resume(Context context) {
        try {
            // resume, pause and setInputQueue target a different class from clazz, resolved fresh
            // through CONTEXT each time, so they depend on init having run.
            Class<?> cls = CONTEXT.getClassLoader()
                    .loadClass("com.selvatix.gamepad.sdk.controller.v3.NativeController");
            Method clsMethod = cls.getMethod("resume", Context.class);
            clsMethod.invoke(null, context);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void pause(Context context) {
        try {
            Class<?> cls = CONTEXT.getClassLoader()
                    .loadClass("com.selvatix.gamepad.sdk.controller.v3.NativeController");
            Method clsMethod = cls.getMethod("pause", Context.class);
            clsMethod.invoke(null, context);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void setInputQueue(InputQueue inputQueue) {
        try {
            Class<?> cls = CONTEXT.getClassLoader()
                    .loadClass("com.selvatix.gamepad.sdk.controller.v3.NativeController");
            Method clsMethod = cls.getMethod("setInputQueue", InputQueue.class);
            clsMethod.invoke(null, inputQueue);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static KeyEvent onKey(KeyEvent keyEvent, Object obj) {
        KeyEvent onKeyEvent = null;
        try {
            Method clsMethod = clazz.getMethod("onKey", KeyEvent.class, Object.class);
            onKeyEvent = (KeyEvent) clsMethod.invoke(null, keyEvent, obj);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return onKeyEvent;
    }

    public static KeyEvent onKeyTest(Context context, KeyEvent keyEvent, Object obj) {
        KeyEvent onKeyEvent = null;
        try {
            // A null CONTEXT triggers InitUtils.reinit. The cast requires an Activity; any other
            // context raises ClassCastException, which is caught and leads to a null return.
            if(CONTEXT == null){
                InitUtils.reinit((Activity) context);
            }
            // Unlike onKey, this resolves the class through the application context's loader on
            // every call instead of using the cached clazz.
            ClassLoader cl = context.getApplicationContext().getClassLoader();
            Class<?> cls = cl.loadClass("com.selvatix.gamepad.sdk.controller.v3.GameControllerV3");
            Method clsMethod = cls.getMethod("onKey", KeyEvent.class, Object.class);
            onKeyEvent = (KeyEvent) clsMethod.invoke(null, keyEvent, obj);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return onKeyEvent;
    }

    public static void showMyWorld(Activity activity) {
        try {
            // showMyWorld and dismissMyWorld call the static showDialog and dismissDialog with the
            // activity, and both reach the class only through CONTEXT from init.
            Class<?> cls = CONTEXT.getClassLoader()
                    .loadClass("com.selvatix.gamepad.sdk.views.MyWorldDialog");
            Method clsMethod = cls.getMethod("showDialog", Activity.class);
            clsMethod.invoke(null, activity);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void dismissMyWorld(Activity activity) {
        try {
            Class<?> cls = CONTEXT.getClassLoader()
                    .loadClass("com.selvatix.gamepad.sdk.views.MyWorldDialog");
            Method clsMethod = cls.getMethod("dismissDialog", Activity.class);
            clsMethod.invoke(null, activity);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
