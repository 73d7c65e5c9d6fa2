/*
 * Its type names are bare, unlike Play services, where they are full schema.org addresses.
 */
package com.google.android.gms.appindexing;

/** Stand-in for Play services' app indexing Action (not served here): what was done to which Thing. */
public class Action {
	public static final String TYPE_VIEW = "ViewAction";
	public static final String STATUS_TYPE_COMPLETED = "CompletedActionStatus";

	final String type;
	final Thing object;
	final String status;

	Action(String type, Thing object, String status) {
		this.type = type;
		this.object = object;
		this.status = status;
	}

	public static final class Builder {
		private final String mType;
		private Thing mObject;
		private String mStatus;

		public Builder(String type) {
			mType = type;
		}

		public Builder setObject(Thing object) {
			mObject = object;
			return this;
		}

		public Builder setActionStatus(String status) {
			mStatus = status;
			return this;
		}

		public Action build() {
			return new Action(mType, mObject, mStatus);
		}
	}
}
