package com.h264.FilePlay;

/**
 * Receives each frame FilePlayer shows: pixels of width x height, then nType says what nValues is
 * (1 total length, 2 current position, 3 end of file), in seconds.
 */
public interface FilePlaybackInterface {

	void FilePlaybackCallback(int nChannel, byte[] data, int width, int height, int nType, int nValues);
}
