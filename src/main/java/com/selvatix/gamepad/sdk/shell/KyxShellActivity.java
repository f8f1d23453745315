/*
 * Runs the app's launch sequence: once a signature check passes, it sets up shared helpers, shows
 * a full-screen splash image, then starts a queue of startup processors. The splash image is found
 * through getLauncher. If the channel image exists only in the APK assets, CopyLauncherThread
 * first copies the asset folder to external storage and then resolves the image again.
 * viewLauncher builds the layout on the UI thread. On first run it also adds a tiny GL view whose
 * renderer stores the GPU name in preferences. After three seconds it calls next(), which takes
 * processors from mProcessor one at a time.
 */
package com.selvatix.gamepad.sdk.shell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selvatix.gamepad.sdk.shell.connect.ClientConnector;
import com.selvatix.gamepad.sdk.shell.gamepad.GamepadController;
import com.selvatix.gamepad.sdk.shell.processor.DexProcessor;
import com.selvatix.gamepad.sdk.shell.processor.Processor;
import com.selvatix.gamepad.sdk.shell.processor.StartProcessor;
import com.selvatix.gamepad.sdk.shell.processor.TencentProcessor;
import com.selvatix.gamepad.sdk.shell.processor.UpdateProcessor;
import com.selvatix.gamepad.sdk.shell.screenshot.ScreenshotUtils;
import com.selvatix.gamepad.sdk.shell.utils.DirManager;
import com.selvatix.gamepad.sdk.shell.utils.Env;
import com.selvatix.gamepad.sdk.shell.utils.FileUtils;
import com.selvatix.gamepad.sdk.shell.utils.Logger;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class KyxShellActivity extends Activity {
	private static final String RES_LAUNCHER = "/res/drawable/launcher/";
	/**
	 * Startup steps in the order update, TvGameAddin, dex, start; next() removes and runs only the
	 * head.
	 */
	private LinkedList<Processor> mProcessor;
	private RelativeLayout relativeLayout;
	private ImageView imageView;
	private DirManager mDir;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The activity finishes unless Env.getSign returns exactly 60224021; on a mismatch nothing
		// below runs, so mProcessor and mDir stay null.
		boolean flag = checkSign();
		if(!flag) {
			finish();
		} else {
			//腾讯 TvGameAddin 初始化
			initialize(getWindow().getDecorView());
			
			GamepadController.init(this);
			
			// The activity is stored in a static field so ScreenshotUtils can reach it from here
			// on.
			ScreenshotUtils.CONTEXT = this;
			
			// Both values must be set before ClientConnector's path getters run, since those
			// getters dereference CONTEXT and ASSETS.
			ClientConnector.setContext(getApplicationContext());
			ClientConnector.setAssets(getAssets());
			
			mDir = DirManager.getInstance();
			// mDir must be initialised before initLauncher, which resolves every launcher path
			// through it.
			mDir.init(this);
			
			mProcessor = new LinkedList<Processor>();
			mProcessor.add(new UpdateProcessor());
			mProcessor.add(new TencentProcessor());
			mProcessor.add(new DexProcessor());
			mProcessor.add(new StartProcessor());
			
			//隐藏标题栏
			setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			
			// Shows the splash; the processor chain starts only after viewLauncher's three-second
			// delay.
			initLauncher();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    
	    String channel = Env.getChannel(this);
	    // Intents are forwarded only for the same channel match that initialize uses.
	    if(!TextUtils.isEmpty(channel) && channel.contains("tencent")) { 
		    try{
		        // Reflection keeps the addin optional: a missing class or method is caught and
		        // logged, and the intent is simply not delivered.
		        Class<?> clazz = Class.forName("com.tencent.tvgameaddin.TvGameAddin");
		        Method method = clazz.getMethod("getInstance", new Class<?>[]{});
		        Object tvGameAddin = method.invoke(null, new Object[]{});
		        method = clazz.getMethod("deliverIntent", new Class<?>[]{Intent.class});
		        method.invoke(tvGameAddin, new Object[]{intent});
		    } catch(Throwable e) {
		        e.printStackTrace();
		    }
	    }
	}
	
	private boolean checkSign() {
		int signcode = Env.getSign(this);
		if(signcode == 60224021) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void onBackPressed(){
		// Back presses are consumed, so the back key cannot leave the splash or the running
		// processor chain.
		return;
	}
	
	private void initialize(View view) {		
		try {
		    String channel = Env.getChannel(this);
		    // Only a channel that passes this check reaches
		    // TvGameAddin.getInstance().initialize(decorView, "handset"). Any failure, including a
		    // missing class, is only logged.
		    if(!TextUtils.isEmpty(channel) && channel.contains("tencent")) {
				Class<?> clazz = Class.forName("com.tencent.tvgameaddin.TvGameAddin");
				Method method = clazz.getMethod("getInstance", new Class<?>[]{});
				Object tvGameAddin = method.invoke(null, new Object[]{});
				method = clazz.getMethod("initialize", new Class<?>[]{View.class, String.class});
				method.invoke(tvGameAddin, new Object[]{view, "handset"});
		    }
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a path relative to the external directory, or null when the caller must copy the
	 * assets out first.
	 */
	private String getLauncher() {
		boolean havessd = false;
		boolean havessdDefault = false;
		
		String path = null;
		String channel = Env.getChannel(this);
		// An empty channel skips the channel lookup and falls through to the default image.
		if(!TextUtils.isEmpty(channel)) {
			path = RES_LAUNCHER + channel + ".png";
			havessd = mDir.exists(DirManager.Location.EXTERNAL, path);
		}
		// Example: for channel "abc" where abc.png exists only in assets, this returns null. Once
		// CopyLauncherThread has copied it, /res/drawable/launcher/abc.png exists and is returned.
		if(!havessd) {
			boolean haveassets = haveAssets(channel);
			if(!haveassets) {
				path = RES_LAUNCHER + "default" + ".png";
				havessdDefault = mDir.exists(DirManager.Location.EXTERNAL, path);
				if(!havessdDefault) {
					path = null;
				}
			} else {
				// A channel image in assets gives null even if an external default image exists,
				// so the copy runs first.
				path = null;
			}
		}
		return path;
	}
	
	/**
	 * Matches any asset name containing "<channel>.png", so "xabc.png" also matches channel "abc".
	 * An error while listing is logged and counts as not found.
	 */
	private boolean haveAssets(String channel) {
		boolean found = false;
		try {
			String[] launchers = getAssets().list("selvatix/launcher");
			for(String path : launchers) {
				// An empty channel has no image of its own, so it matches no asset.
				found = !TextUtils.isEmpty(channel) && path.contains(channel + ".png");
				if(found) return true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return found;
	}
	
	private void initLauncher() {
		String path = getLauncher();
		Logger.e(Logger.TAG.SHELL_VIEW, "getLauncer:"+path);
		if(path != null) {
			Bitmap bm = BitmapFactory.decodeFile(mDir.getAbsolutePath(path));
			viewLauncher(bm);
		} else {
			// With no usable image, assets are copied off the UI thread and the splash appears
			// when the copy finishes.
			new CopyLauncherThread().start();
		}
	}
	
	/**
	 * Copies every asset in selvatix/launcher into the external launcher directory, then resolves
	 * the image again with getLauncher.
	 */
	private class CopyLauncherThread extends Thread {
		public void run() {
			Bitmap bm = null;
			String[] launchers = null;
			try {
				AssetManager asset = getAssets();
				launchers = asset.list("selvatix/launcher");
				Logger.e(Logger.TAG.SHELL_VIEW, "launchers:"+launchers.length);
				InputStream ins = null;
				FileOutputStream os = null;
				
    			String path = mDir.getAbsolutePath(RES_LAUNCHER);
				if(launchers != null && launchers.length > 0) {
					for(String name : launchers) {
						String filepath = "selvatix/launcher/" + name;
						Logger.e(Logger.TAG.SHELL_VIEW, "name:"+filepath);
						if(!TextUtils.isEmpty(name)) {
							ins = asset.open(filepath);
							os = FileUtils.createOutputStream(path + "/" + name);
							FileUtils.in2Out(ins, os);
							Logger.e(Logger.TAG.SHELL_VIEW, "write:" + path + "/" + name);
						}
					}
					// The second lookup can still be null if neither a channel image nor a default
					// image exists.
					String launcher = getLauncher();
					Logger.e(Logger.TAG.SHELL_VIEW, "reload path:" + launcher);
					if(launcher != null) {
						bm = BitmapFactory.decodeFile(mDir.getAbsolutePath(launcher));
					}
				}
			} catch(Throwable e) {
				e.printStackTrace();
			}
			// viewLauncher runs even with a null bitmap or after an exception, so the splash and
			// processor chain still start.
			viewLauncher(bm);
		}
		
	}
	
	private void viewLauncher(final Bitmap bm) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.e(Logger.TAG.SHELL_VIEW, "bm:" + bm);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
			            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				
				relativeLayout = new RelativeLayout(getApplicationContext());
				relativeLayout.setBackgroundColor(Color.BLACK);
				imageView = new ImageView(getApplicationContext());
				RelativeLayout.LayoutParams layParams1 = new RelativeLayout.LayoutParams
					    (ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
				layParams1.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
				// With no bitmap the splash is just the black layout holding an empty ImageView.
				if(bm != null) {
					imageView.setImageBitmap(bm);
				} 
				
    			relativeLayout.addView(imageView, layParams1);
    			
    			//查询是否已经存了显卡型号
    			SharedPreferences sp=getSharedPreferences("kyx_prefs", MODE_PRIVATE);
    			String gpu = sp.getString("gpu", "");
    			//查询显卡信息
    			if(TextUtils.isEmpty(gpu)) {
	    			// This 1x1 view exists only to create a GL context so DemoRenderer can record
	    			// the GPU. Once it is stored, later launches skip this view.
	    			DemoGLSurfaceView gl = new DemoGLSurfaceView(getApplicationContext());
	    			RelativeLayout.LayoutParams layParams2 = new RelativeLayout.LayoutParams
						    (1,1);
	    			layParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
	    			relativeLayout.addView(gl, layParams2);
    			}
    			
    			setContentView(relativeLayout,params);
				
				// The wait runs on a worker thread so the UI thread stays free to draw the splash
				// and the GL probe.
				new Thread() {
		    		public void run() {
		    			try {
		    				Thread.sleep(3000);
		    			} catch(Throwable e) {
		    				e.printStackTrace();
		    			}
		    			next();
		    		}
		    	}.start();
			}
		});
	}
	
	/**
	 * Each call runs the head of mProcessor on the UI thread and passes it this activity; an empty
	 * queue does nothing.
	 */
	public void next() {
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
				Processor p = mProcessor.poll();
				if(p != null) {
				    p.process(KyxShellActivity.this);
				}
		    }
		});
	}

	private class DemoGLSurfaceView extends GLSurfaceView {
		DemoRenderer mRenderer;

		public DemoGLSurfaceView(Context context) {
			super(context);
			// Setup errors are only logged; the view is still added to the layout.
			try {
				// RGBA8888，无深度/模板缓冲
				setEGLConfigChooser(8, 8, 8, 8, 0, 0);
	
				mRenderer = new DemoRenderer();
				setRenderer(mRenderer);
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
	}

	private class DemoRenderer implements GLSurfaceView.Renderer {
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			try {
				// Stored as "<renderer>@<vendor>" in Env.GPU and under "gpu" in kyx_prefs, which
				// viewLauncher checks on later launches.
				Env.GPU = gl.glGetString(GL10.GL_RENDERER) + "@" + gl.glGetString(GL10.GL_VENDOR);
				SharedPreferences sp=getApplicationContext().getSharedPreferences("kyx_prefs", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("gpu", Env.GPU);
				editor.commit();
			} catch(Throwable e) {
				e.printStackTrace();
			}
			
		}

		/**
		 * Nothing is drawn; the renderer is used only for its surface-created callback.
		 */
		public void onDrawFrame(GL10 gl) {
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
		}
	}

}
