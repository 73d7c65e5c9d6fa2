/*
 * Shows a camera's decoded video frames on a SurfaceView and turns drags and pinches into either
 * panning and zooming of the drawn image or pan-tilt commands sent through DevicesManage. Frames
 * arrive through the listener callbacks (receiveFrameData, updateMoreVFrame) and pass
 * setLastBitmap's device-id and channel filter. drawBitmap then scales rectSrc of the frame into
 * rectVideo on the surface. The movePicture and scaleAction overrides reshape rectVideo, kept
 * within the surface size mWidth x mHeight. surfaceChanged sets that size, or setLastBitmap reads
 * it from the view when it is still zero. surfaceChanged and drawBitmap both lock on the view
 * instance.
 */
package com.welteren.c365.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.util.LogManager;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.widget.device.GestureDetector;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.nio.ByteBuffer;

public class MonitorP2PView extends BaseP2PView implements SurfaceHolder.Callback, IAVListener, IRegisterIOTCListener {

	/**
	 * Set false while a frame is being drawn; setLastBitmap drops frames that arrive while it is
	 * false instead of queueing them.
	 */
	private boolean isDisplayFinished;
	private Bitmap lastBitmap;
	private int mWidth;
	private int mHeight;
	/**
	 * Part of the bitmap to draw; all four sides zero means the whole bitmap.
	 */
	private Rect rectSrc;
	/**
	 * In surface pixels; when zoomed it is larger than the surface, with a negative left or top.
	 */
	private Rect rectVideo;		//BitMap区域
	private GestureDetector mGestureDetector;

	private int bitmapWidth;	//位图的宽
	private int bitmapHeight;	//位图的高

	private ByteBuffer bytebuffer;
	private DeviceInfo camera;

	private boolean isPTZCap;		//是否可以移动摄像头
	private int mchannel = 0;
	private SurfaceHolder surfaceHolder;
	private int MEDIA_STATE_PLAYING = 1;
	private int MEDIA_STATE_PAUSED = 2;
	/**
	 * Compared with MEDIA_STATE_PAUSED (2) only in updateMoreVFrame; receiveFrameData ignores it.
	 */
	private int mediaCurState = 0;

	public MonitorP2PView(Context context) {
		super(context);

		this.lastBitmap = null;
		this.rectSrc = new Rect();
		this.rectVideo = new Rect();
		this.isDisplayFinished = true;
		this.isPTZCap = false;
		this.surfaceHolder = getHolder();
		this.surfaceHolder.addCallback(this);
	}

	public MonitorP2PView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.lastBitmap = null;
		this.rectSrc = new Rect();
		this.rectVideo = new Rect();
		this.isDisplayFinished = true;
		this.isPTZCap = false;
		this.surfaceHolder = getHolder();
		this.surfaceHolder.addCallback(this);
	}

	/**
	 * Returns early on an unchanged size, so the current zoom and pan survive; a real resize makes
	 * rectVideo fill the surface again and redraws the last frame.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mWidth == width && mHeight == height) {
			return;
		}
		mWidth = width;
		mHeight = height;
		synchronized (MonitorP2PView.this) {
			rectVideo.set(0, 0, mWidth, mHeight);
			if (lastBitmap != null) {
				drawBitmap();
			}
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {

		LogManager.i(getClass(), "P2PView surfaceCreated DID->>>" + getDID() + " channel->>" + mchannel);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {

		LogManager.i(getClass(), "P2PView surfaceDestroyed DID->>>" + getDID() + " channel->>" + mchannel);
	}


	public void updateScreenOrientation(boolean isFull) {
	}

	public Bitmap getLastBitmap() {
		return lastBitmap;
	}

	public void setLastBitmap(Bitmap lastBitmap) {
		this.lastBitmap = lastBitmap;
	}

	public int getMchannel() {
		return mchannel;
	}

	public void setMchannel(int mchannel) {
		this.mchannel = mchannel;
	}

	public boolean isPTZCap() {
		return isPTZCap;
	}

	public void setPTZCap(boolean isPTZCap) {
		this.isPTZCap = isPTZCap;
	}

	public void setGestureDetector(GestureDetector mGestureDetector) {
		this.mGestureDetector = mGestureDetector;
	}

	public boolean isEnlarge() {
		// True only when the rectangle overflows on both axes, e.g. surface 1000x500 with rect
		// (-100,-50,1100,550) gives true, but (-100,0,1100,500) gives false.
		return (rectVideo.left < 0 || rectVideo.right > mWidth) && (rectVideo.top < 0 || rectVideo.bottom > mHeight);
	}

	/**
	 * Static, so it is shared by every instance; it also decides touch routing and the 352x288
	 * crop in setLastBitmap.
	 */
	public static boolean support_zoom = true;

	public GestureDetector.OnZoomInListener zoomInListener = new GestureDetector.OnZoomInListener() {

		@Override
		public void onZoom(MotionEvent event) {
			if (support_zoom) {
				mode = MODE.ZOOM;
				// Goes straight to the base handler rather than this class's onTouchEvent, so the
				// event is not fed back into the gesture detector.
				touchSuper(event);
			}
		}
	};

	private void touchSuper(MotionEvent event) {
		super.onTouchEvent(event);
	}

	/**
	 * With zoom on, the base handler gets the event first and the detector only sees events it
	 * declines. Always returning true keeps the rest of the gesture coming to this view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (support_zoom) {
			if (!super.onTouchEvent(event) && mGestureDetector != null) {
				mGestureDetector.setOnZoomInListener(zoomInListener);
				mGestureDetector.onTouchEvent(event);
			}
		} else if (mGestureDetector != null) {
			mGestureDetector.setOnZoomInListener(zoomInListener);
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}

	//当前绘制的图片是全屏的则只移动PTZ，否则移动图片
	@Override
	protected boolean movePicture(int offsetX, int offsetY) {
		boolean isGrag = false;
		int left = rectVideo.left + offsetX;
		int right = rectVideo.right + offsetX;
		int top = rectVideo.top + offsetY;
		int bottom = rectVideo.bottom + offsetY;
		if (rectVideo.right - rectVideo.left == mWidth && rectVideo.bottom - rectVideo.top == mHeight) {
			ptzMove(offsetX, offsetY);
			isGrag = true;
		} else {
			control(rectVideo, left, top, right, bottom);
		}
		return isGrag;

	}


	@Override
	protected void scaleAction(int offsetX, int offsetY, float scale) {
		// Each edge moves out by a third of (scale - 1) times the surface size, e.g. mWidth 900
		// and scale 1.5 give (int)450 / 3 = 150 px per side.
		int left = rectVideo.left - (int) (mWidth * (scale - 1)) / 3;
		int top = rectVideo.top - (int) (mHeight * (scale - 1)) / 3;
		int right = rectVideo.right + (int) (mWidth * (scale - 1)) / 3;
		int bottom = rectVideo.bottom + (int) (mHeight * (scale - 1)) / 3;
		// min runs first and, on failure, already snaps rectVideo back to fill the surface; a
		// result past max is simply ignored.
		if (!min(left, top, right, bottom) && !max(left, top, right, bottom)) {
			control(rectVideo, left, top, right, bottom);
		}
	}

	//图片不能小于原图
	private boolean min(int left, int top, int right, int bottom) {
		boolean min = false;
		int width = right - left;
		int height = bottom - top;
		if (width <= mWidth || height <= mHeight) {
			rectVideo.left = 0;
			rectVideo.top = 0;
			rectVideo.right = mWidth;
			rectVideo.bottom = mHeight;
			min = true;
		}

		return min;
	}

	//不能放大太多倍
	private boolean max(int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		// Caps zoom at five times the surface, e.g. a 900 px surface rejects a width of 4500.
		if (width >= mWidth * 5 || height >= mHeight * 5) {
			return true;
		}
		return false;
	}

	/**
	 * Offsets within 20 px are ignored, and horizontal wins over vertical: (30, 40) sends "right".
	 * A positive Y offset maps to "up".
	 */
	private void ptzMove(int offsetX, int offsetY) {
		String operate = "";
		if (offsetX > 20) {
			operate = "right";
		} else if (offsetX < -20) {
			operate = "left";
		} else if (offsetY > 20) {
			operate = "up";
		} else if (offsetY < -20) {
			operate = "down";
		}
		if (operate != "") {
			ptzOperate(String.valueOf(mchannel), operate);
		}
	}


	/**
	 * Clamps so the rectangle always covers the surface. Each clamped edge also sends a camera
	 * command in that direction, so dragging past an edge pans the camera. E.g. mWidth 1000, left
	 * 50, right 2050 becomes 0 and 2000 and sends "left".
	 */
	private void control(Rect rectVideo, int left, int top, int right, int bottom) {
		if (left >= 0) {
			right = 0 + (right - left);
			left = 0;
			ptzOperate(String.valueOf(mchannel), "left");
		}
		if (right <= mWidth) {
			left = left + (mWidth - right);
			right = mWidth;
			ptzOperate(String.valueOf(mchannel), "right");
		}
		if (top >= 0) {
			bottom = 0 + (bottom - top);
			top = 0;
			ptzOperate(String.valueOf(mchannel), "up");
		}
		if (bottom <= mHeight) {
			top = top + (mHeight - bottom);
			bottom = mHeight;
			ptzOperate(String.valueOf(mchannel), "down");
		}
		rectVideo.set(left, top, right, bottom);

	}

	private void ptzOperate(String channel, String control) {
		// Sends only when the PTZ flag is set and the DID is non-empty and not 20 characters long;
		// the last two arguments are fixed.
		if (isPTZCap() && !TextUtils.isEmpty(getDID()) && getDID().length() != 20) {
			DevicesManage.getInstance().ptzNormal(getDID(), channel, control, "10", "50");
		}
	}


	/**
	 * Channel -1 and an empty DID make setLastBitmap reject every frame until the view is rebound;
	 * the surface is then cleared to transparent.
	 */
	public void clearDraw() {
		mchannel = -1;
		setDID("");
		mWidth = 0;
		mHeight = 0;
		if (lastBitmap != null)
			lastBitmap = null;

		Canvas canvas = null;
		try {
			canvas = surfaceHolder.lockCanvas(null);
			if (canvas != null) canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
		} finally {
			if (canvas != null) {
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	}


	//第一个参数是设备的DID，第二个是channel值
	public void clearDraw(String did, int channel) {
		mchannel = channel;
		setDID(did);
		mWidth = 0;
		mHeight = 0;
		if (lastBitmap != null)
			lastBitmap = null;

		Canvas canvas = null;
		try {
			canvas = surfaceHolder.lockCanvas(null);
			if (canvas != null) canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
		} finally {
			if (canvas != null) {
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	}


	/**
	 * The canvas is cleared before drawing so parts not covered by rectVideo stay transparent.
	 * Drawing errors are logged and swallowed, and unlocking in finally keeps the surface from
	 * staying locked.
	 */
	public void drawBitmap() {
		synchronized (this) {
			Canvas canvas = null;
			try {
				boolean sourceEmpty = false;
				if (rectSrc.left == 0 && rectSrc.top == 0 && rectSrc.right == 0 && rectSrc.bottom == 0) {
					sourceEmpty = true;
				}

				canvas = surfaceHolder.lockCanvas();
				if (canvas != null) {
					canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
					canvas.drawBitmap(lastBitmap, sourceEmpty ?null:rectSrc, rectVideo, null);
				}
			} catch (Exception e) {
				LogManager.i(getClass(), "P2PView boom->>>" + e.getMessage());
			} finally {
				if (canvas != null) {
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	/**
	 * 设置摄像机
	 *
	 * @param camera           摄像机对象
	 * @param selectedChannel  选择要显示的通道
	 */
	public void attachCamera(DeviceInfo camera, int selectedChannel) {
		// camera must be non-null. The DID is not set here, so frames are accepted only if
		// getDID() already matches the camera's.
		this.camera = camera;
		mchannel = selectedChannel;
		this.camera.registerIOTCListener(this);
	}

	/**
	 * 解除摄像机
	 */
	public void deattachCamera() {
		// Does nothing when no camera is attached, so a second call has no effect.
		if (camera != null) {
			camera.unregisterIOTCListener(this);
			camera = null;
		}
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveRGBData(Camera camera, int avChannel, byte[] rgbData, int width, int height, int streamIndex, int seconds) {

	}

	//回调 视频帧
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bitmap) {
		// The DID comes from the camera object and the pause state is not checked.
		setLastBitmap(camera.getDid(), avChannel, bitmap);
	}

	//回调原始视频
	@Override
	public void receiveOriginalFrameData(Camera camera, int avChannel, byte[] frameHead, int headLen, byte[] data, int dataLen) {

	}


	//更新视频帧数据
	@Override
	public void updateMoreVFrame(String strDID, int channelId, Bitmap bitmap) {
		if (mediaCurState != MEDIA_STATE_PAUSED) {
			setLastBitmap(strDID, channelId, bitmap);
		}
	}

	@Override
	public void updateMoreYUVFrame(String strDID, int channelId, byte[] data, int width, int height) {
	}

	@Override
	public void updateMoreDataAVInfo(String strDID, int channelId, byte[] avBuffer, int datasize, int mediaTypeFrame, int videoW, int videoH, int samplerate, int numCaptureChannels) {

	}

	@Override
	public void updateMoreDataAVInfoDate(String strDID, int channelId, int in_iMsec, byte cPositionId, int length) {

	}


	//显示视频 set lastBitmap
	private void setLastBitmap(String strDID, int channelId, Bitmap bitmap) {
		// The DID matches case-insensitively and the channel must equal mchannel; frames failing
		// any check are dropped.
		if (!TextUtils.isEmpty(strDID) && strDID.equalsIgnoreCase(getDID()) && mchannel == channelId && bitmap != null && isDisplayFinished) {
			lastBitmap = bitmap;
			isDisplayFinished = false;
			//监听视频长宽是否改变，若改变修改Rect
			if (bitmapWidth != lastBitmap.getWidth() || bitmapHeight != lastBitmap.getHeight()) {
				bitmapWidth = lastBitmap.getWidth();
				bitmapHeight = lastBitmap.getHeight();
				//画面的宽度高度变了，要去除多余的部分
				if (bitmapWidth == 352 && bitmapHeight == 288 && !support_zoom) {
					bitmapHeight = 240;
				}
				rectSrc.set(0, 0, bitmapWidth, bitmapHeight);
				// Covers frames that arrive before surfaceChanged or after clearDraw zeroed the
				// size.
				if (mWidth == 0 && mHeight == 0) {
					mWidth = this.getWidth();
					mHeight = this.getHeight();
				}
				rectVideo.set(0, 0, mWidth, mHeight);
			}
			drawBitmap();
			isDisplayFinished = true;
		}
	}

	//AV头 回调
	@Override
	public void updateAVInfo(String strDID, int channelId, int width, int height, String strControl) {

	}


	public int getMediaCurState() {
		return mediaCurState;
	}

	/**
	 * A value of 2 (MEDIA_STATE_PAUSED) makes updateMoreVFrame drop frames.
	 */
	public void setMediaCurState(int mediaCurState) {
		this.mediaCurState = mediaCurState;
	}
}
