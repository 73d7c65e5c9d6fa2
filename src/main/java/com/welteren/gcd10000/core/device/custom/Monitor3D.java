/*
 * Shows one camera channel's video on a half-sphere fisheye surface and keeps the last frame for
 * screenshots. Decoded YUV frames arrive through updateMoreYUVFrame, which filters them by DID and
 * channel, converts each to an ARGB bitmap and passes it to updateVFrame. updateVFrame posts
 * mUpdateUI to the handler, and mUpdateUI calls setNewBitmap. The bIsDisplayFinished flag, shared
 * by these three, allows one pending frame at a time and drops the rest. updateScreenOrientation
 * resizes the view by casting its layout params to RelativeLayout.LayoutParams, so the view must
 * sit in a RelativeLayout.
 */
package com.welteren.gcd10000.core.device.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RelativeLayout;

import com.welteren.core.FfmpegIF;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.opengles.halfspherefisheye.bmp.HalfSphereFisheyeVideoSurfaceViewBmp;

public class Monitor3D extends HalfSphereFisheyeVideoSurfaceViewBmp implements IAVListener{

	/**
	 * Screenshots go under <external storage>/screenshot/welteren/<alias>/, built by plain string
	 * joining.
	 */
	public static final String SCREENSHOT_DIR = Environment.getExternalStorageDirectory() + "/screenshot/welteren/";
    /**
     * DID and mchannel choose which incoming frames are shown; while DID is null every frame is
     * ignored.
     */
    public String DID;
    public String password;
    private int mchannel = 0;
  
    private Bitmap m_lastBmp = null;
    /**
     * True while no frame is waiting on the handler; updateVFrame sets it false and only mUpdateUI
     * sets it back after showing the frame.
     */
    private Boolean bIsDisplayFinished = true;
    /**
     * Created without a looper argument, so posted work runs on the thread that built the view.
     */
    private Handler mHandler = new Handler();
    public boolean isPTZCap = false;
    
    private int mWidth, mHeight;
    private int mImgWidth, mImgHeight;
    private Rect rectSrc = new Rect(0, 0, 0, 0);
    private Rect rectVideo = new Rect();
    
	public Monitor3D(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void updateVFrame(Bitmap bmp) {
		if (bIsDisplayFinished){
			bIsDisplayFinished = false;
			m_lastBmp = bmp;
			mHandler.post(mUpdateUI);
		}
	}
	
	/**
	 * Stores the bitmap for later saving without displaying it or touching the flag.
	 */
	public void updateVFrame(Bitmap bmp, Boolean inBoolean){
		m_lastBmp = bmp;
	}
	
	final Runnable mUpdateUI = new Runnable() {
        public void run() {
        	setNewBitmap(m_lastBmp);
            bIsDisplayFinished = true;
        }
    };
    
	@Override
	public void updateAVInfo(String in_strDid, int in_iChn, int in_iType, int in_iValue, String in_strid) {
		
	}
	
	public void updateDataAVInfo(byte[] in_pBuf, int in_iSize, int in_iType,
			int in_iCodecId, int in_iFlags) {
		
	}
	
	@Override
	public void updateMoreVFrame(String in_strDid, int in_iChn, Bitmap in_bmpMap) {
		
	}
	
	@Override
	public void updateMoreDataAVInfo(String in_strDid, int in_iChn, byte[] in_pBuf,
			int in_iSize, int in_iType, int in_iCodecId, int in_iWidth, int in_iHeight, int in_iFlags) {
		
		
	}
	
	public void saveLastPicture(Context context,String alias,String did,String... channel){
		if(m_lastBmp != null){
			String pChannel = "";
			if(channel != null && channel.length > 0)
				pChannel = "_"+channel[0];
			PublicFunction.createPath(SCREENSHOT_DIR+alias+"/");
			// With did ABC and channel 2 the file is ABC_2.jpg; without a channel argument it is
			// ABC.jpg. Nothing is written before a frame has arrived.
			PublicFunction.saveImageToGallery(context, m_lastBmp, SCREENSHOT_DIR+alias+"/", did+pChannel+".jpg");
		}
	}
	
	public void saveCutPicture(Context context, String filePath, String fileName){
		if(m_lastBmp != null){
			PublicFunction.saveImageToGallery(context, m_lastBmp, filePath, fileName);
		}
	}
	
	
	public void updateScreenOrientation(Boolean bFullScreen, int inShowHeight) {
		vSetWindow(bFullScreen, inShowHeight);
	}
	
	private void vSetWindow(Boolean bFullScreen, int inShowHeight) {
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();// 屏幕宽
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;
		Log.e("my", "xWidth:" + mWidth + " xHeight:" + mHeight);

		if (bFullScreen == false) {
			// Width-to-height ratio in 1024ths, where 1365 is about 4:3. A 1920x1080 screen gives
			// 1820, so the width becomes MATCH_PARENT; a 1080x1920 screen gives 576, so the height
			// comes from the dimension resource whose id is inShowHeight.
			int Rate = mWidth * 1024 / mHeight;
			if (Rate > 1365) {
				mWidth = RelativeLayout.LayoutParams.MATCH_PARENT;
			} else {
				mHeight = (int) getResources().getDimension(inShowHeight);
			}

		} 
		
		rectSrc.set(0, 0, mImgWidth, mImgHeight);
		rectVideo.set(0, 0, mWidth, mHeight);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.getLayoutParams(); 
		layoutParams.width = mWidth;
		layoutParams.height = mHeight;
		this.setLayoutParams(layoutParams); 
		
	}

	@Override
	public void updateMoreDataAVInfoDate(String in_strDid, int in_iChn, int in_iMsec,
			byte cPositionId, int in_iCodeRate) {
		
	}

	/**
	 * Frames of this camera's channel are turned into bitmaps for the half-sphere; frames that
	 * come while one is still being shown are dropped unconverted.
	 */
	@Override
	public void updateMoreYUVFrame(String in_strDid, int in_iChn, byte[] in_yuv, int in_iWidth, int in_iHeight) {
		if (DID != null && DID.equalsIgnoreCase(in_strDid) && mchannel == in_iChn && bIsDisplayFinished) {
			byte[] rgb565 = new byte[in_iWidth * in_iHeight * 2];
			FfmpegIF.changeYUV2RGB565(in_yuv, rgb565, in_iWidth, in_iHeight);
			// the texture is uploaded from an ARGB copy
			int[] argb = new int[in_iWidth * in_iHeight];
			for (int i = 0; i < argb.length; i++) {
				// Each pixel is little-endian RGB565. The 5-6-5 fields are shifted to the top bits
				// of the red, green and blue bytes and given full alpha, so p=0xFFFF gives
				// 0xFFF8FCF8.
				int p = (rgb565[2 * i] & 0xFF) | (rgb565[2 * i + 1] & 0xFF) << 8;
				argb[i] = 0xFF000000 | (p >> 11 & 0x1F) << 19 | (p >> 5 & 0x3F) << 10 | (p & 0x1F) << 3;
			}
			updateVFrame(Bitmap.createBitmap(argb, in_iWidth, in_iHeight, Bitmap.Config.ARGB_8888));
		}
	}

	public int getMchannel() {
		return mchannel;
	}

	public void setMchannel(int mchannel) {
		this.mchannel = mchannel;
	}
		
}
