/*
 * Numbers media functions: live, voice and history streams, transparent data, and file upload and
 * download at 1 to 6, between markers 0 and 7.
 */
package com.p2p.protocol.common;

public class EMediaFunctionType 
{
	public static final int eMediaFunctionTypeBegin = 0;
	public static final int eMediaFunctionRealStream = 1;
	public static final int eMediaFunctionVoiceStream = 2;
	public static final int eMediaFunctionHistoryStream = 3;
	public static final int eMediaFunctionTransparent = 4;
	public static final int eMediaFunctionFileUpload = 5;
	public static final int eMediaFunctionFileDownload = 6;
	public static final int eMediaFunctionTypeEnd = 7;	
}
