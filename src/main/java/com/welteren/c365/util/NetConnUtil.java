/*
 * Reports whether the device is on Wi-Fi, mobile data or neither, from the per-type NetworkInfo of
 * ConnectivityManager.
 */
package com.welteren.c365.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络连接处理类
 */
public class NetConnUtil {

	public final static int NO_CONN = 0;
	public final static int WIFI_CONN = 1;
	public final static int MOB_CONN = 2;

	private Context mContext;

	public NetConnUtil(Context context) {
		this.mContext = context;
	}

	/**
	 * Returns NO_CONN when the only present network is not connected, when both are missing, or
	 * when both exist and neither is connected.
	 */
	public int checkConn() {
		// 创建链接管理器
		ConnectivityManager mCm = 
				(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		//获取移动网络
		NetworkInfo infoMob  = mCm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		//获取无线网络
		NetworkInfo infoWifi = mCm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		if( infoMob != null && infoWifi == null && infoMob.isConnected()){//只有移动网络且已连接
			return MOB_CONN;
		}else if( infoMob == null && infoWifi != null && infoWifi.isConnected()){//只有无线网络且已连接
			return WIFI_CONN;
		}else if( infoMob == null || infoWifi == null ){
			return NO_CONN;
		}else{ //手机上同时有移动网络和无线网络
			// When both networks are connected, Wi-Fi wins.
			if( infoWifi.isConnected() )
				return WIFI_CONN;
			else if (infoMob.isConnected()) {
				return MOB_CONN;
			}else{
				return NO_CONN;
			}
		}
			
	}
}
