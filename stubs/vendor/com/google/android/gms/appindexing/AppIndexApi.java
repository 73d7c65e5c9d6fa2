package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

/** Stand-in for Play services' app indexing calls (not served here): there is no index to report a view to, so they do nothing. */
public class AppIndexApi {

	public void start(GoogleApiClient client, Action action) {
	}

	public void end(GoogleApiClient client, Action action) {
	}
}
