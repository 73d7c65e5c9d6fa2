/*
 * Sets up the app process when it starts. It sizes the video buffer limits from the device's
 * per-app memory class and applies a saved language choice. It records the screen size in public
 * static fields and initializes the device SDK singletons, registering their callbacks. It also
 * sets up the image loader and starts a background service. The static `app` reference and screen
 * dimensions are shared with the rest of the program, and onTerminate tears the SDK down.
 */
package com.welteren.c365;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.service.WelterenService;
import com.welteren.gcd10000.core.ReceiveSettingListener;
import com.welteren.gcd10000.core.SettingListener;
import com.welteren.gcd10000.core.SettingListenerByProcotol;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DecodeVideoManage;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.global.DevicesOperate;
import com.welteren.gcd10000.core.global.VideoMemoryManage;

import java.util.Locale;

public class MyApplication extends Application {

	public static MyApplication app;
	public static int iScreenWidth;
	public static int iScreenHeight;
	
	@Override
	public void onCreate() {
		
		app = this;
		
		//init config
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass gives the per-app heap limit in megabytes, so the test below compares
        // against 256 MB.
        ConstantsCore.lMaxMemory = am.getMemoryClass();
        if( ConstantsCore.lMaxMemory >= 256 )
        {
            //High config
        	ConstantsCore.lMaxVideoBuff = 6400*1024L;
        	// lMaxMemory holds the megabyte figure only long enough for the test and is then
        	// replaced by a size. A memory class of 192 takes the else branch: lMaxVideoBuff =
        	// 655360 and lMaxMemory = 102400.
        	ConstantsCore.lMaxMemory = 1024*1024;
        } else {
            ConstantsCore.lMaxVideoBuff = 640*1024L;
        	ConstantsCore.lMaxMemory = 100*1024;
        }
		
		super.onCreate();
		// Reads the app key from the manifest meta-data into a shared constant, which later server
		// requests append to their URLs.
		ErpConstants.WELTEREN_APPKEY = com.welteren.c365.util.Tools.getStringMetaData(this, "WELTEREN_APPKEY");
		// the language chosen in LanguageActivity, stored as its country code
		String language = getSharedPreferences("P2PViewCam", MODE_PRIVATE).getString("local_language", null);
		// Null means no language was ever stored, so the device locale stays in effect. "CN" maps
		// to simplified Chinese, "TW" to traditional Chinese, and any other stored value to
		// English.
		if (language != null) {
			Configuration configuration = getResources().getConfiguration();
			configuration.locale = "CN".equals(language) ? Locale.SIMPLIFIED_CHINESE : "TW".equals(language) ? Locale.TRADITIONAL_CHINESE : Locale.ENGLISH;
			getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
		}
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Captured once here, in whatever orientation the display has at process start.
		iScreenWidth = wm.getDefaultDisplay().getWidth();
		iScreenHeight = wm.getDefaultDisplay().getHeight();
		
		//initAll SDK
		DevicesManage.getInstance().initAll();
		
		DevicesManage.getInstance().breakConnect();
		DevicesManage.getInstance().setCallBack(SettingListener.getInstance());
		DevicesOperate.getInstance().setCallBack(ReceiveSettingListener.getInstance(this));
		DevicesManage.getInstance().setCallBackByProtocol(SettingListenerByProcotol.getInstance(this));
		
		//创建解码类
		DecodeVideoManage.getInstance();
		// Called only so the singleton is created during startup rather than on first use.
		VideoMemoryManage.getInstance();
		// 文件管理的缩略图 (ImageGridAdapter)
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		
		//开启服务
		startService(new Intent(app, WelterenService.class));
	}

	
	/**
	 * Adding FLAG_FULLSCREEN hides the status bar for that activity's window; clearing it shows
	 * the bar again.
	 */
	public static void showOrHideFullScreen(Activity activity, boolean isFullScreen) {
		if (isFullScreen) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		
		// Android calls onTerminate only in emulated processes, so on a device the process is
		// usually killed without deinitAll running.
		DevicesManage.getInstance().deinitAll();
	}

}
