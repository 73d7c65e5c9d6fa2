package com.google.android.gms.common.api;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

/** Stand-in for Play services' GoogleApiClient (not served here): no Play services to reach, so connect and disconnect only mark the state. */
public class GoogleApiClient {

	private final List<Api> mApis;
	private boolean mConnected;

	GoogleApiClient(List<Api> apis) {
		mApis = apis;
	}

	public void connect() {
		mConnected = true;
	}

	public void disconnect() {
		mConnected = false;
	}

	public static final class Builder {
		private final List<Api> mApis = new ArrayList<Api>();

		public Builder(Context context) {
		}

		public Builder addApi(Api api) {
			mApis.add(api);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(mApis);
		}
	}
}
