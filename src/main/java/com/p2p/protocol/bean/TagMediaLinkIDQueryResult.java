/*
 * Holds a count of media link IDs and the list of IDs. dwNumber is set on its own and is not kept
 * equal to the list's size.
 */
package com.p2p.protocol.bean;

import java.util.ArrayList;
import java.util.List;

public class TagMediaLinkIDQueryResult {

	
	private int 	dwNumber = 0;                /*查询结果的数量   */
	private List<Integer> 	dwLinkID = new ArrayList<Integer>();                  /*媒体连接ID ID    */
	
	
	public int getDwNumber() {
		return dwNumber;
	}
	public void setDwNumber(int dwNumber) {
		this.dwNumber = dwNumber;
	}
	public List<Integer> getDwLinkID() {
		return dwLinkID;
	}
	public void setDwLinkID(List<Integer> dwLinkID) {
		this.dwLinkID = dwLinkID;
	}
	
	
	
}
