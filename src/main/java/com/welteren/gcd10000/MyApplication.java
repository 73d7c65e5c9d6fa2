package com.welteren.gcd10000;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.welteren.erp.service.WelterenService;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DecodeVideoManage;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.global.VideoMemoryManage;

public class MyApplication extends Application {

	public static MyApplication app;
	public static int iScreenWidth;
	public static int iScreenHeight;
	
	@Override
	public void onCreate() {
		
		app = this;
		
		//init config
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        ConstantsCore.lMaxMemory = am.getMemoryClass();
        if( ConstantsCore.lMaxMemory >= 256 )
        {
            //High config
        	ConstantsCore.lMaxVideoBuff = 6400*1024L;
        	ConstantsCore.lMaxMemory = 1024*1024;
        } else {
            ConstantsCore.lMaxVideoBuff = 640*1024L;
        	ConstantsCore.lMaxMemory = 100*1024;
        }
		
		super.onCreate();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		iScreenWidth = wm.getDefaultDisplay().getWidth();
		iScreenHeight = wm.getDefaultDisplay().getHeight();
		
		//initAll SDK
		DevicesManage.getInstance().initAll();
		
		DevicesManage.getInstance().breakConnect();
		DevicesManage.getInstance().setCallBack(SettingListener.getInstance());
		
		//创建解码类
		DecodeVideoManage.getInstance();
		VideoMemoryManage.getInstance();

		
		//开启服务
		startService(new Intent(app, WelterenService.class));
	}

	
	@Override
	public void onTerminate() {
		super.onTerminate();
		
		DevicesManage.getInstance().deinitAll();
	}

}
