/*
 * Binds Java to a native file decoder and player. The static block loads the two native libraries
 * before any native method can run. AVOpenFileDecoder returns an int handle, and the play, pause,
 * speed, mute, seek, capture and close calls all take that handle. FileDisplayOneFrame passes
 * picture frames on to whichever FilePlaybackInterface was set with SetFilePlaybackInterface.
 */
package com.h264.FilePlay;

public class FilePlayer {

	public native int AVOpenFileDecoder(byte[] szFileName);
	public native int AVCloseFileDecoder(int hFileDecoder);
	public native int AVStartFilePlay(int hFileDecoder);
	public native int AVStopFilePlay(int hFileDecoder);
	public native int AVFilePause(int hFileDecoder,int bPause);
	public native int AVFileSetSpeed(int hFileDecoder,int index);
	public native int AVFileSetMute(int hFileDecoder,int index);
	public native int AVFileSeekPos(int hFileDecoder,int nTime);
	public native int AVFileCapture(int hFileDecoder,String strPath);

	/**
	 * Frame-type codes compared against nFrameType in FileDisplayOneFrame.
	 */
	private final int FRAMETYPE_NONE    = 0;      
	private final int FRAMETYPE_I       = 1;      
	private final int FRAMETYPE_P       = 2;      
	private final int FRAMETYPE_VIDEO   = 3;      
	private final int FRAMETYPE_A       = 4;   

	public byte[] mPixels;
	public byte[] mAudio = new byte[1024*4];
	
	
	static {
		System.loadLibrary("ffmpeg.mx");
		System.loadLibrary("FilePlayer");
	}
	
	
	public FilePlaybackInterface fc = null;
	
	public FilePlayer() {
		fc = null;
		
	}
	
	/**
	 * Forwards only frame types 0, 1 and 2; audio (4) and video (3) are dropped. The listener
	 * receives mPixels, not dwFrameData or dwFrameSize, and nothing happens while fc is null.
	 */
	public void FileDisplayOneFrame( int nUserData,int nFrameType,int dwFrameData,int dwFrameSize,int nWidth,int nHeight,final int nTime,int pSample  ){
		
		if ( nFrameType == FRAMETYPE_I || nFrameType == FRAMETYPE_P || 
				nFrameType == FRAMETYPE_NONE   ){
			
			if (fc != null){
			
				fc.FilePlaybackCallback( 0 ,mPixels ,nWidth,nHeight,nTime,pSample);
			}
		}
		
	}
	
	
	/**
	 * Replaces any earlier listener; passing null stops all frame forwarding.
	 */
	public void SetFilePlaybackInterface(FilePlaybackInterface fc1){
		 this.fc = fc1;
		
	}
	
}
