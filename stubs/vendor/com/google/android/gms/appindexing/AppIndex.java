package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

/** Stand-in for Play services' app indexing entry point (not served here). */
public final class AppIndex {
	public static final Api API = new Api("AppIndex.API");
	public static final AppIndexApi AppIndexApi = new AppIndexApi();
}
