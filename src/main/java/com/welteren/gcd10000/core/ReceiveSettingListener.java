/*
 * Singleton that broadcasts a device's HTTP config result to the app's own package, logging it
 * first through logE, which splits long text into 2048-character pieces.
 */
package com.welteren.gcd10000.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welteren.c365.MyApplication;
import com.welteren.gcd10000.core.P2PInterface.IReceiveSettingListener;

public class ReceiveSettingListener extends SettingListener implements
        IReceiveSettingListener {
    private static ReceiveSettingListener receiveManager = null;

    private ReceiveSettingListener() {
    }

    /**
     * 单例
     */
    public static synchronized ReceiveSettingListener getInstance(Context context) {
        // Only the first call builds the instance and stores its context in mcontext; contexts
        // passed on later calls are ignored.
        if (receiveManager == null) {
            synchronized (ReceiveSettingListener.class) {
                mcontext = context;
                receiveManager = new ReceiveSettingListener();
            }
        }
        return receiveManager;
    }

    public void getSetConfigByHttp(String in_strDID, String tmp_strResult,
                                   String tag) {
        Intent i = new Intent();
        i.putExtra("result", "ok");
        i.putExtra("deviceId", in_strDID);
        i.putExtra("http", tmp_strResult);
        i.putExtra("tag", tag);
		logE("dev_", tmp_strResult);
        i.setAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        i.setPackage(MyApplication.app.getPackageName());
        MyApplication.app.sendBroadcast(i);
    }

	/**
	 * 分段输出长日志，每段最多 2048 个字符
	 */
	public static void logE(String tag, String content) {
		int maxLength = 2048;
		long length = content.length();
		if (length < maxLength || length == maxLength) {
			Log.e(tag, content);
		} else {
			// For 5000 characters, two 2048-character pieces go out under the tag, then the last
			// 904 under hehehe with the tag as prefix; at exactly 4096 the loop stops after one
			// piece, so the last piece always holds 1 to 2048 characters.
			while (content.length() > maxLength) {
				String logContent = content.substring(0, maxLength);
				content = content.substring(maxLength);
				Log.e(tag, logContent);
			}

			Log.e("hehehe", tag + "--------" + content);
		}
	}

 
}
