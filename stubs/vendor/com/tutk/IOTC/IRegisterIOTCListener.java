// Stands in for the TUTK IOTC SDK's camera listener interface (the callbacks the app implements).
package com.tutk.IOTC;

import android.graphics.Bitmap;

public interface IRegisterIOTCListener {
	void receiveOriginalFrameData(Camera camera, int avChannel, byte[] frameHead, int headLen, byte[] data, int dataLen);

	void receiveFrameData(Camera camera, int avChannel, Bitmap bmp);

	void receiveRGBData(Camera camera, int avChannel, byte[] rgbData, int width, int height, int streamIndex, int seconds);

	void receiveSessionInfo(Camera camera, int resultCode);

	void receiveChannelInfo(Camera camera, int avChannel, int resultCode);

	void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data);
}
