package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

/** Stand-in for UMeng social's UMShareAPI (not served by Maven Central; its service can't be reached here). No authorisation is ever under way, so a result has nothing to finish. */
public class UMShareAPI {

	private static UMShareAPI sInstance;

	public static synchronized UMShareAPI get(Context context) {
		if (sInstance == null)
			sInstance = new UMShareAPI();
		return sInstance;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
