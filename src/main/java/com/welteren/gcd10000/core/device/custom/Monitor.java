/*
 * Shows live video frames for one device ID and channel on an OpenGL ES 2 view, and lets the user
 * zoom, pan and save snapshots. Frame callbacks from the AV listener are filtered by DID and
 * mchannel. YUV frames are split into planes and bitmaps are passed as they are, both to
 * GLFrameRenderer, which is set up again whenever the frame size changes or after clearDraw.
 * Pinch, scroll and double-tap gestures change the renderer's shared m_rate, m_transX and m_transY
 * fields. Snapshots convert the last YUV frame to an RGB565 bitmap and save it through
 * PublicFunction.
 */
package com.welteren.gcd10000.core.device.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.welteren.core.FfmpegIF;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.yuv.GLFrameRenderer;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.utils.Utils;
import com.welteren.gcd10000.core.widget.device.GestureDetector;

import java.nio.ByteBuffer;

public class Monitor extends BaseMonitor implements SurfaceHolder.Callback, IAVListener
{
	protected static final String	TAG				= Monitor.class.getSimpleName();

	/**
	 * When true, touch events reach the gesture detector only if the superclass's onTouchEvent did
	 * not consume them, and the zoom listener forwards events to the superclass; setZoomOut clears
	 * it.
	 */
	public boolean					support_zoom	= true;

	/**
	 * True means the renderer must be initialised on the next frame. clearDraw sets it, and the
	 * first frame after that clears it once it has initialised the renderer.
	 */
	private boolean					bIsDisplayFinished	= true;
	private DisplayMetrics			dm;
	private GLFrameRenderer			glRenderer;
	public boolean					isPTZCap			= false;
	/**
	 * Holds a reference to the last array given to operateYUVData, not a copy, so a snapshot
	 * converts whatever that array holds at the moment of saving.
	 */
	public byte[]					m_yuvDatas;
	public int						m_width, m_height;

	protected GestureDetector		mGestureDetector;
	private Bitmap 					m_lastBmp;

	private int						screenWidth;

	private int						screenHeight;

	/**
	 * The GL version must be set before setRenderer. RENDERMODE_WHEN_DIRTY draws only when a
	 * render is requested, not continuously.
	 */
	public Monitor(Context context)
	{
		super(context);
		setEGLContextClientVersion(2);
		dm = getDM(context);
		glRenderer = new GLFrameRenderer(this);
		setRenderer(glRenderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		mGestureDetector = new GestureDetector(context, gestureListener);
	}

	public Monitor(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setEGLContextClientVersion(2);
		dm = getDM(context);
		glRenderer = new GLFrameRenderer(this);
		setRenderer(glRenderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		mGestureDetector = new GestureDetector(context, gestureListener);
	}

	/**
	 * As a side effect this also caches the screen width and height in pixels, which vSetWindow
	 * later overwrites.
	 */
	private DisplayMetrics getDM(Context context)
	{
		WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		screenWidth = outMetrics.widthPixels;
		screenHeight = outMetrics.heightPixels;

		return outMetrics;
	}

	/**
	 * Plane buffers are reused across frames and reallocated only by operateYUVData when the frame
	 * size changes.
	 */
	private byte[]      yPlane;
	private byte[]      uPlane;
	private byte[]      vPlane;
	private int         planeSize = 0;
	private int         yuvSize = 0;
	private int         uvPlaneSize = 0;

	// Splits a planar YUV 4:2:0 frame into its Y, U and V planes for the renderer.
	private void renderData(byte[] yuvData, int width, int height) throws Exception{
		if (yuvData == null) return;
		// For 640x480 the Y plane is 307200 bytes and U and V are 76800 each, so yuvSize is
		// 460800. A shorter array is logged and dropped instead of overrunning the copies.
		if (yuvData.length < yuvSize) {
			Log.e(TAG, "Wrong arrays size: " + yuvData.length);
			return;
		}
		System.arraycopy(yuvData, 0, yPlane, 0, planeSize);
		// U starts right after Y (offset 307200 at 640x480) and V right after U (offset 384000),
		// which is the layout the split expects.
		System.arraycopy(yuvData, planeSize, uPlane, 0, uvPlaneSize);
		System.arraycopy(yuvData, planeSize + uvPlaneSize, vPlane, 0, uvPlaneSize);
		glRenderer.updateYuv(yPlane, uPlane, vPlane);
	}

	/**
	 * Saves the given bitmap as strDid plus an optional "_" and the first param, with ".jpg",
	 * under SCREENSHOT_DIR/userID/. It recycles the bitmap only after a save that threw no
	 * exception, so the caller must not draw it afterwards.
	 */
	public void saveLastPicture(Context context, String userID, String strDid, Bitmap bitmap, String... params)
	{
		if (bitmap != null)
		{
			try
			{
				String channel = "";
				if (params != null && params.length > 0)
				{
					channel = "_" + params[0];
				}
				
				PublicFunction.createPath(ConstantsCore.SCREENSHOT_DIR + userID + "/");
				PublicFunction.saveImageToGallery(context, bitmap, ConstantsCore.SCREENSHOT_DIR + userID + "/",  strDid + channel + ".jpg");
				bitmap.recycle();
			}
			catch (Exception e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	
	/**
	 * Converts the current YUV frame when one with a valid size exists. Otherwise it falls back to
	 * the last bitmap frame or an earlier conversion. The bitmap is kept in m_lastBmp and not
	 * recycled here.
	 */
	public void saveLastPicture(Context context, String userID, String strDid, String... params)
	{
		try
		{
			if (null != m_yuvDatas && m_width > 0 && m_height > 0)
			{
				m_lastBmp = convertBitmap(m_yuvDatas, m_width, m_height);
			}
			
			if (m_lastBmp != null)
			{
				String channel = "";
				if (params != null && params.length > 0)
				{
					channel = "_" + params[0];
				}
				
				PublicFunction.createPath(ConstantsCore.SCREENSHOT_DIR + userID + "/");
				PublicFunction.saveImageToGallery(context, m_lastBmp, ConstantsCore.SCREENSHOT_DIR + userID + "/",  strDid + channel + ".jpg");
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the gallery save result. It returns false when no bitmap is available or any step
	 * throws. It checks only m_yuvDatas for null, relying on operateYUVData and clearDraw setting
	 * the size together with the data.
	 */
	public boolean saveCutPicture(Context context, String strPath, String fileName)
	{
		boolean result = false;
		
		try
		{
			if (null != m_yuvDatas)
			{
				m_lastBmp = convertBitmap(m_yuvDatas, m_width, m_height);
			}
			
			if (m_lastBmp == null)
			{
				result = false;
			}
			else
			{
				result = PublicFunction.saveImageToGallery(context,m_lastBmp, strPath, fileName);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage(), e);
		}
		
		return result;
	}
	
	
	
	/**
	 * Each call with YUV data present builds a new bitmap instead of reusing the previous one.
	 */
	public Bitmap getLastBmpToYuv()
	{
		if (null != m_yuvDatas)
		{
			m_lastBmp = convertBitmap(m_yuvDatas, m_width, m_height);
		}
		return m_lastBmp;
	}
	
	public boolean saveCutPicture(Context context, String fileName)
	{
		boolean result = false;
		
		try
		{
			if (null != m_yuvDatas)
			{
				m_lastBmp = convertBitmap(m_yuvDatas, m_width, m_height);
			}
			
			if (m_lastBmp == null)
			{
				result = false;
			}
			else
			{
				// The folder comes from Utils for "Image" and the current DID, and is created
				// before the save.
				String path = Utils.getImageOrVideoPath(context, "Image", DID);
				PublicFunction.createPath(path);
				result = PublicFunction.saveImageToGallery(context,m_lastBmp, path, fileName);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage(), e);
		}
		
		return result;
	}

	/**
	 * Only stores the bitmap for later snapshots; nothing is rendered.
	 */
	public void updateVFrame(Bitmap bmp, Boolean inBoolean)
	{
		m_lastBmp = bmp;
	}

	/**
	 * Setting mchannel to -1 and DID to null makes the updateMore callbacks ignore further frames.
	 * bIsDisplayFinished forces a renderer init on the next frame. The optional flag defaults to
	 * false and is passed to clearRenderer.
	 */
	public void clearDraw(boolean... params)
	{
		mchannel = -1;
		setDID(null);
		m_lastBmp = null;
		m_yuvDatas = null;
		m_width = 0;
		m_height = 0;
		bIsDisplayFinished = true;
		boolean isOnlyClear = false;
		if (params != null && params.length > 0)
			isOnlyClear = params[0];
		glRenderer.clearRenderer(isOnlyClear);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Pinch handling runs on every event before any gesture routing, so pinch zoom works
		// whether or not support_zoom is set.
		onZoom(event);

		if (support_zoom)
		{
			if (!super.onTouchEvent(event))
			{
				if (mGestureDetector != null)
				{
					mGestureDetector.setOnZoomInListener(zoomInListener);
					mGestureDetector.onTouchEvent(event);
				}
			}
		}
		else
		{
			if (mGestureDetector != null)
			{
				mGestureDetector.setOnZoomInListener(zoomInListener);
				mGestureDetector.onTouchEvent(event);
			}
		}

		// Always consumes the event so the view keeps receiving the rest of the gesture.
		return true;
	}
	
	private void ptzOperate(String channel, String cmd)
	{
	}

	private float	mPreviousDistance	= 0;
	/**
	 * Latch that limits the border action to once per touch; onZoom resets it on ACTION_UP.
	 */
	private boolean	isDistan			= false;

	// Two-finger pinch changes the zoom rate and pulls the offset back inside the zoomed area.
	private void onZoom(MotionEvent e)
	{
		int nCnt = e.getPointerCount();
		int action = e.getAction();

		float mNowDistance = 0;

		if (nCnt == 2)
		{
			int xLen = Math.abs((int) e.getX(0) - (int) e.getX(1));
			int yLen = Math.abs((int) e.getY(0) - (int) e.getY(1));
			mNowDistance = (float) Math.sqrt(xLen * xLen + yLen * yLen);
			switch (action)
			{
				case MotionEvent.ACTION_MOVE:
					float temp = mNowDistance - mPreviousDistance;
					// The finger distance must change by more than 10 pixels between two-pointer
					// events. For example, a change from 200 to 215 gives 15, so the rate rises by
					// 1, capped at 50.
					if (temp > 10)
					{
						glRenderer.m_rate += 1.0f;
						if (glRenderer.m_rate >= 50)
						{
							glRenderer.m_rate = 50;
						}
					}
					else if (temp < -10)
					{
						// The clamp tests the rate before the decrement, so a rate of 0 first
						// drops to -1 and is then reset to 0. The offset checks below also use
						// that earlier rate.
						float rat = glRenderer.m_rate;
						glRenderer.m_rate -= 1.0f;
						if (rat <= 0)
						{
							glRenderer.m_rate = 0;
						}

						float dx = glRenderer.m_transX;
						// The offset is scaled by 80 and compared with the rate. At rate 20, an x
						// offset beyond 0.25 is pulled back by 0.04 per shrinking step, keeping
						// the view inside the zoomed area.
						if (dx * 80 > rat)
						{
							glRenderer.m_transX -= 0.04f;
						}
						else if (dx * 80 < -rat)
						{
							glRenderer.m_transX += 0.04f;
						}

						float dy = glRenderer.m_transY;
						if (dy * 80 > rat)
						{
							glRenderer.m_transY -= 0.04f;
						}
						else if (dy * 80 < -rat)
						{
							glRenderer.m_transY += 0.04f;
						}
					}
					break;
			}
			// Updated for every two-pointer event, so the first move of a new pinch compares
			// against the distance when the second finger touched down.
			mPreviousDistance = mNowDistance;
		}

		switch (action)
		{
			case MotionEvent.ACTION_UP:
				isDistan = false;
				break;
		}
	}

	/**
	 * Gives the zoom listener, an inner object, a way to reach the superclass touch handling.
	 */
	public void touchSuper(MotionEvent event)
	{
		super.onTouchEvent(event);
	}

	private long	lastDoubleTime	= 0;

	public GestureDetector.SimpleOnGestureListener	gestureListener	= new GestureDetector.SimpleOnGestureListener() {

																		public boolean onSingleTapUp(MotionEvent e)
																		{
																			return true;
																		}

																		@Override
																		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
																		{
																			// Movements of 5 or less on an axis are ignored.
																			// Larger ones move the offset by 0.04 per event
																			// until isBorder reports the edge; after that, a
																			// single movement beyond 70 with the latch clear
																			// calls ptzOperate once. At rate 20 the edge is an
																			// offset of 0.25, reached after 7 steps from 0
																			// (0.28). At rate 0 the edge is at offset 0, so
																			// nothing pans.
																			float rat = glRenderer.m_rate;
																			float dx = glRenderer.m_transX;
																			float dy = glRenderer.m_transY;
																			if (distanceX > 5)
																			{
																				if (isBorder(BORDER_LEFT, dx, rat))
																				{
																					if (distanceX > 70 && !isDistan)
																					{
																						isDistan = true;
																						ptzOperate(String.valueOf(mchannel), "right");
																					}
																				}
																				else
																				{
																					glRenderer.m_transX += 0.04f;
																				}
																			}
																			else if (distanceX < -5)
																			{
																				if (isBorder(BORDER_RIGHT, dx, rat))
																				{
																					if (distanceX < -70 && !isDistan)
																					{
																						isDistan = true;
																						ptzOperate(String.valueOf(mchannel), "left");
																					}
																				}
																				else
																				{
																					glRenderer.m_transX -= 0.04f;
																				}
																			}

																			if (distanceY > 5)
																			{
																				if (isBorder(BORDER_DOWN, dy, rat))
																				{
																					if (distanceY > 70 && !isDistan)
																					{
																						isDistan = true;
																						ptzOperate(String.valueOf(mchannel), "up");
																					}
																				}
																				else
																				{
																					glRenderer.m_transY += 0.04f;
																				}
																			}
																			else if (distanceY < -5)
																			{
																				if (isBorder(BORDER_UP, dy, rat))
																				{
																					if (distanceY < -70 && !isDistan)
																					{
																						isDistan = true;
																						ptzOperate(String.valueOf(mchannel), "down");
																					}
																				}
																				else
																				{
																					glRenderer.m_transY -= 0.04f;
																				}
																			}
																			return true;
																		}

																		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
																		{
																			return true;
																		};

																		public boolean onDoubleTap(MotionEvent e)
																		{
																			long curTime = System.currentTimeMillis();
																			// A second double tap within 1000 ms of the last
																			// handled one is ignored.
																			if (curTime - lastDoubleTime < 1000)
																			{
																				return true;
																			}
																			else
																			{
																				lastDoubleTime = curTime;

																				// Below 50 the rate rises by up to 25 in 1-step
																				// increments, sleeping 20 ms each on the thread
																				// delivering the tap. For example, 40 goes to 50 in
																				// 10 steps, about 200 ms. At 50 it steps down to 0
																				// while nudging both offsets toward 0, then sets
																				// them exactly to 0.
																				float rat = glRenderer.m_rate;
																				if (rat != 50)
																				{
																					float fDistance = rat + 25f;
																					if (fDistance >= 50)
																					{
																						fDistance = 50f;
																					}

																					for (float i = rat; i < fDistance; i += 1.0f)
																					{
																						glRenderer.m_rate += 1.0f;
																						try
																						{
																							Thread.sleep(20);
																						}
																						catch (InterruptedException e1)
																						{
																							e1.printStackTrace();
																						}
																					}
																				}
																				else
																				{
																					for (float i = rat; i > 0; i -= 1.0f)
																					{
																						glRenderer.m_rate -= 1.0f;
																						float dx = glRenderer.m_transX;
																						float dy = glRenderer.m_transY;
																						if (dy != 0)
																						{
																							if (dy < 0)
																							{
																								glRenderer.m_transY += 0.04f;
																							}
																							else if (dy > 0)
																							{
																								glRenderer.m_transY -= 0.04f;
																							}
																						}
																						if (dx != 0)
																						{
																							if (dx < 0)
																							{
																								glRenderer.m_transX += 0.04f;
																							}
																							else if (dx > 0)
																							{
																								glRenderer.m_transX -= 0.04f;
																							}
																						}
																						try
																						{
																							Thread.sleep(20);
																						}
																						catch (InterruptedException e1)
																						{
																							e1.printStackTrace();
																						}
																					}

																					glRenderer.m_transX = 0;
																					glRenderer.m_transY = 0;
																				}
																			}

																			return super.onDoubleTap(e);
																		};

																		// True when the offset has reached the edge of the zoomed area on the given side.
																		private boolean isBorder(int border, float deltaToAngle, float rate)
																		{
																			boolean flag = false;
																			float v = deltaToAngle * 80;
																			switch (border)
																			{
																				case BORDER_UP:
																					if (v <= -rate)
																					{
																						flag = true;
																					}
																					break;

																				case BORDER_DOWN:
																					if (v >= rate)
																					{
																						flag = true;
																					}
																					break;

																				case BORDER_LEFT:
																					if (v >= rate)
																					{
																						flag = true;
																					}
																					break;

																				case BORDER_RIGHT:
																					if (v <= -rate)
																					{
																						flag = true;
																					}
																					break;
																			}
																			return flag;
																		}
																	};

	/**
	 * Side codes passed to isBorder by the scroll handler.
	 */
	private static final int	BORDER_UP			= 1;
	private static final int	BORDER_DOWN			= 2;
	private static final int	BORDER_LEFT			= 3;
	private static final int	BORDER_RIGHT		= 4;

	private GestureDetector.OnZoomInListener	zoomInListener		= new GestureDetector.OnZoomInListener() {
														@Override
														public void onZoom(MotionEvent event)
														{
															if (support_zoom)
															{
																// Switches the inherited mode to ZOOM and lets the
																// superclass handle the event, but only while
																// support_zoom is set.
																mode = MODE.ZOOM;
																touchSuper(event);
															}
														}
													};

	@Override
	public void updateMoreVFrame(final String did, final int channel, final Bitmap bmp)
	{
		// Frames are used only when a DID is set, the channel is non-negative, the DID matches
		// case-insensitively and the channel is equal.
		if (DID != null && mchannel >= 0 && DID.equalsIgnoreCase(did) && mchannel == channel)
		{

			operateBmpData(bmp);
		}

	}

	@Override
	public void updateMoreYUVFrame(final String did, final int channel, final byte[] yuvDatas, final int width, final int height)
	{
		if (DID != null && mchannel >= 0 && DID.equalsIgnoreCase(did) && mchannel == channel)
		{
			operateYUVData(yuvDatas, width, height);
		}
	}

	/**
	 * Info and raw-data callbacks are accepted and ignored; only decoded frames are shown.
	 */
	@Override
	public void updateAVInfo(final String did, final int channel, final int codeInfo, final int errCode, final String strInfo)
	{

	}

	@Override
	public void updateMoreDataAVInfo(final String did, final int channel, final byte[] datas, final int nAVDataSize, final int iAVflag,
			final int bmpWidth, final int bmpHeight, final int fps, final int codec_id)
	{

	}

	@Override
	public void updateMoreDataAVInfoDate(final String did, final int channel, final int in_iMsec, final byte cPositionId, final int codeRate)
	{

	}

	public void operateBmpData(Bitmap bitmap)
	{
		if (bitmap != null)
		{
			m_lastBmp = bitmap;
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			// The renderer is initialised in mode 1 for bitmaps when the size changes or after a
			// clear. A garbage collection is requested after each upload.
			if (bIsDisplayFinished || m_width != width || m_height != height)
			{
				m_width = width;
				m_height = height;
				bIsDisplayFinished = false;
				glRenderer.init(1, width, height);
			}
			try
			{
				glRenderer.updateBmp(bitmap);
				System.gc();
			}
			catch (Exception e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
		}

	}

	public void operateYUVData(byte[] yuvDatas, int width, int height)
	{
		// Null data or a zero width or height is dropped. When the size changes or after a clear,
		// the renderer is set to mode 2 and the plane buffers are resized to the new frame.
		if (yuvDatas != null && width != 0 && height != 0)
		{
			if (bIsDisplayFinished || m_width != width || m_height != height)
			{
				m_width = width;
				m_height = height;
				bIsDisplayFinished = false;
				glRenderer.init(2, width, height);
                planeSize = width * height;
                uvPlaneSize = planeSize / 4;
                yuvSize = width * height * 3 / 2;
                yPlane = new byte[planeSize];
                uPlane = new byte[uvPlaneSize];
                vPlane = new byte[uvPlaneSize];
			}

			this.m_yuvDatas = yuvDatas;
			try {
				renderData(yuvDatas,width,height);
			} catch (Exception e){
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	public boolean isEnlarge()
	{
		// Any rate above 0 counts as enlarged.
		if (glRenderer.m_rate > 0)
			return true;
		else
			return false;
	}

	public void updateScreenOrientation(Boolean fgFullScreen, int dimenId)
	{
		vSetWindow(fgFullScreen, dimenId);
	}

	/**
	 * Re-reads the display size. Outside full screen it compares width/height in 1/1024 units with
	 * 4:3 (1365). For landscape 1920x1080 (1820) the width becomes -1, MATCH_PARENT, and the
	 * height stays full. For portrait 1080x1920 (576) the width stays full and the height comes
	 * from dimenId. The cast requires a RelativeLayout parent.
	 */
	private void vSetWindow(Boolean fgFullScreen, int dimenId)
	{
		dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		Log.e("my", "xWidth:" + screenWidth + " xHeight:" + screenHeight);
		if (!fgFullScreen)
		{
			int Rate = (screenWidth * 1024) / screenHeight;
			int Rate2 = (4 * 1024) / 3;
			if (Rate > Rate2)
			{
				screenWidth = -1;
			}
			else
			{
				screenHeight = (int) getResources().getDimension(dimenId);
			}
		}
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		layoutParams.width = screenWidth;
		layoutParams.height = screenHeight;
		setLayoutParams(layoutParams);
		
	}

	/**
	 * RGB565 uses 2 bytes per pixel, so 640x480 needs a 614400-byte buffer, filled by the native
	 * converter and copied into a new bitmap. Returns null if any step throws an Exception.
	 */
	protected Bitmap convertBitmap(byte[] yuvDatas, int width, int height)
	{
		Bitmap bitmap = null;

		int size = width * height * 2;
		
		try
		{
			byte[] out_bmp565 = new byte[size];
			
			FfmpegIF.changeYUV2RGB565(yuvDatas, out_bmp565, width, height);
			
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			ByteBuffer bmp565Buf = ByteBuffer.wrap(out_bmp565);
			bitmap.copyPixelsFromBuffer(bmp565Buf);
		}
		catch (Exception e)
		{
			Log.e("BaseMonitor", e.getMessage(), e);
		}

		return bitmap;

	}
	public Bitmap getLastBmp()
	{
		return m_lastBmp;
	}

	public void setLastBmp(Bitmap m_lastBmp)
	{
		this.m_lastBmp = m_lastBmp;
	}

	/**
	 * Resets zoom and pan and clears support_zoom. Pinch zoom still changes the rate because
	 * onZoom runs regardless.
	 */
	public void setZoomOut()
	{
		support_zoom = false;
		glRenderer.m_rate = 0;
		glRenderer.m_transX = 0;
		glRenderer.m_transY = 0;
	}

}
