/*
 * Closes a dialog when the channel calls for it, then starts LauncherActivity in the same package
 * with the current intent's extras and finishes the shell activity. Failures in either step are
 * printed rather than thrown.
 */
package com.selvatix.gamepad.sdk.shell.processor;

import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;

import com.selvatix.gamepad.sdk.shell.KyxShellActivity;
import com.selvatix.gamepad.sdk.shell.utils.Env;
import com.selvatix.gamepad.sdk.shell.utils.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 启动
 */
public class StartProcessor implements Processor{

	@Override
	public void process(KyxShellActivity activity) {
		closeDialog(activity);
		Logger.i(Logger.TAG.SHELL_PROCESSOR, getClass().getSimpleName());
		try{
			Intent lastIntent = activity.getIntent();
			Intent intent = new Intent();
			if(null!=lastIntent){
				// Only the extras carry over; the incoming intent's action, data and flags are not
				// copied.
				intent.putExtras(lastIntent);
			}
			
			ComponentName cm = new ComponentName(activity.getPackageName(), "com.selvatix.gamepad.sdk.LauncherActivity");
			intent.setComponent(cm);
			activity.startActivity(intent);
			// finish runs only if startActivity did not throw.
			activity.finish();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 关闭Dialog
	 * @param kyxShellActivity
	 */
	private void closeDialog(KyxShellActivity kyxShellActivity){
		try {
            String channel = Env.getChannel(kyxShellActivity);
            // Only channels containing the checked substring take this path; a null or empty
            // channel skips it.
            if(!TextUtils.isEmpty(channel) && channel.contains("tencent")){
            	Class<?> clazz = Class.forName("com.tencent.tvgameaddin.TvGameAddin");
        		Method method = clazz.getMethod("getInstance");
        		Object tvGameAddin = method.invoke(null);
        		
        		Field field = clazz.getField("dialogManager");
        		Object dialogManager = field.get(tvGameAddin);
        		
        		// getDeclaredMethod searches only the runtime class itself, and setAccessible
        		// allows the call even if closeDialog is not public.
        		Method closeDialogMethod = dialogManager.getClass().getDeclaredMethod("closeDialog");
        		closeDialogMethod.setAccessible(true);
        		closeDialogMethod.invoke(dialogManager);
            }
        } catch (Throwable e) {
        	e.printStackTrace();
        }
	}
}
