package com.google.android.gms.appindexing;

import android.net.Uri;

/** Stand-in for Play services' app indexing Thing (not served here): a named page with its address. */
public class Thing {
	final String name;
	final Uri url;

	Thing(String name, Uri url) {
		this.name = name;
		this.url = url;
	}

	public static final class Builder {
		private String mName;
		private Uri mUrl;

		public Builder setName(String name) {
			mName = name;
			return this;
		}

		public Builder setUrl(Uri url) {
			mUrl = url;
			return this;
		}

		public Thing build() {
			return new Thing(mName, mUrl);
		}
	}
}
