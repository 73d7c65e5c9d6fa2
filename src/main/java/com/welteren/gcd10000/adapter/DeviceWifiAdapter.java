package com.welteren.gcd10000.adapter;

import android.content.Context;

import com.welteren.gcd10000.core.entity.APListVO;

import java.util.List;

/**
 * The networks the camera can join during Wi-Fi setup: the same rows as the device's Wi-Fi
 * settings list.
 */
public class DeviceWifiAdapter extends WifiSetAdapter {

	public DeviceWifiAdapter(Context context, List<APListVO> list) {
		super(context, list);
	}
}
