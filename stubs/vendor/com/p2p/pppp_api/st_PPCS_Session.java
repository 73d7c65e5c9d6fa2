// Stands in for the P2P (PPCS) SDK's session-info structure that PPCS_Check fills; no field of it is read by the app.
package com.p2p.pppp_api;

public class st_PPCS_Session {
	/** DID of the session, filled by PPCS_APIs.PPCS_Check. */
	public String DID;
}
