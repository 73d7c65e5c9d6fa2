package com.google.android.gms.common.api;

/** Stand-in for Play services' Api handle (not served here): names an API a GoogleApiClient is built with. */
public final class Api {
	final String name;

	public Api(String name) {
		this.name = name;
	}
}
