/*
 * Decodes one image file scaled down toward screen size, fits it centred in the ImageView, and
 * lets pinches and drags change a second matrix layered on top of that fit. Touches pass from the
 * view to ScaleDragDetector, which turns them into onScale and onDrag calls. Both of those change
 * mSuppMatrix and then call apply, which composes mSuppMatrix after mBaseMatrix into mDrawMatrix
 * and corrects the translation so the image stays over the page. fit runs after decoding and on
 * every size change of the view, and each run discards the current zoom.
 */
package com.welteren.c365.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.util.photoview.gestures.GestureDetector;
import com.welteren.c365.util.photoview.gestures.OnGestureListener;

/**
 * One page of ImagePagerActivity: the image file, fitted to the page, zoomed by pinching (1x to
 * 4x) and moved by dragging while zoomed.
 */
public class ImageDetailFragment extends Fragment implements OnGestureListener {

	/**
	 * Upper bound on zoom relative to the fitted size. The lower bound is 1, which is the fit
	 * itself.
	 */
	private static final float MAX_SCALE = 4f;

	/**
	 * Read as a file path by decode.
	 */
	private String mImageUrl;
	private ImageView mImageView;
	private TextView mError;
	private Bitmap mBitmap;
	private GestureDetector mDetector;
	/**
	 * Fit-to-view transform, rebuilt by each call to fit.
	 */
	private final Matrix mBaseMatrix = new Matrix();
	/**
	 * User zoom and pan, applied after the base. Only uniform scales and translations go into it,
	 * so its X scale is the current zoom level.
	 */
	private final Matrix mSuppMatrix = new Matrix();
	/**
	 * The base followed by the supplementary matrix; this is the matrix actually handed to the
	 * view.
	 */
	private final Matrix mDrawMatrix = new Matrix();

	public static ImageDetailFragment newInstance(String imageUrl) {
		ImageDetailFragment fragment = new ImageDetailFragment();
		Bundle args = new Bundle();
		args.putString("url", imageUrl);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageUrl = getArguments() != null ? getArguments().getString("url") : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_image_detail, container, false);
		mImageView = (ImageView) v.findViewById(R.id.image_detail_iv);
		mError = (TextView) v.findViewById(R.id.image_detail_error);
		mImageView.setScaleType(ImageView.ScaleType.MATRIX);
		mDetector = new ScaleDragDetector(getActivity());
		mDetector.setOnGestureListener(this);
		mImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				mDetector.onTouchEvent(event);
				// while zoomed the page keeps the drag instead of the pager
				view.getParent().requestDisallowInterceptTouchEvent(getScale() > 1.01f || mDetector.isScaling());
				// Consuming the event keeps the following MOVE and UP events coming to this
				// listener.
				return true;
			}
		});
		mImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				// Only a real size change refits, because fit throws away the current zoom and
				// pan.
				if (r - l != or - ol || b - t != ob - ot) {
					fit();
				}
			}
		});
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mBitmap = decode(mImageUrl);
		if (mBitmap == null) {
			// A missing path or an undecodable file shows the error text and leaves mBitmap null,
			// which each gesture handler checks before acting.
			mError.setVisibility(View.VISIBLE);
			return;
		}
		mImageView.setImageBitmap(mBitmap);
		fit();
	}

	/** Decodes the file no larger than the screen. */
	private Bitmap decode(String path) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions into outWidth and outHeight, without allocating
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int max = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
		int sample = 1;
		// Doubles the sample while halving again would still leave the long side at least
		// screen-sized. A 4000-pixel side on a 1920-pixel screen stops at 2 and decodes 2000
		// pixels. When the bounds pass fails, the sizes are negative and the sample stays 1.
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= max) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	private void fit() {
		// The width is 0 before the first layout. The layout listener calls fit again once the
		// size is known.
		if (mBitmap == null || mImageView.getWidth() == 0) {
			return;
		}
		// CENTER keeps the aspect ratio and centres the whole image inside the view.
		mBaseMatrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
				new RectF(0, 0, mImageView.getWidth(), mImageView.getHeight()), Matrix.ScaleToFit.CENTER);
		mSuppMatrix.reset();
		apply();
	}

	private float getScale() {
		float[] values = new float[9];
		mSuppMatrix.getValues(values);
		// The zoom is read from mSuppMatrix alone, so 1 means fitted, whatever scale the base
		// applies.
		return values[Matrix.MSCALE_X];
	}

	/** Keeps the zoomed image over the page: centred when smaller, edges not past the page. */
	private void apply() {
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		mDrawMatrix.mapRect(rect);
		int w = mImageView.getWidth(), h = mImageView.getHeight();
		// Take a view 1000 wide and an image 800 wide at left 50: dx = 100 - 50 = 50, which
		// centres it. When the image is wider than the view, a left edge at 30 gives dx -30, and a
		// right edge short of the view pulls the image right.
		float dx = rect.width() <= w ? (w - rect.width()) / 2 - rect.left
				: rect.left > 0 ? -rect.left : rect.right < w ? w - rect.right : 0;
		float dy = rect.height() <= h ? (h - rect.height()) / 2 - rect.top
				: rect.top > 0 ? -rect.top : rect.bottom < h ? h - rect.bottom : 0;
		// The correction also goes into mSuppMatrix, so the next gesture starts from the corrected
		// position.
		mSuppMatrix.postTranslate(dx, dy);
		mDrawMatrix.postTranslate(dx, dy);
		mImageView.setImageMatrix(mDrawMatrix);
	}

	@Override
	public void onDrag(float dx, float dy) {
		if (mBitmap == null) {
			return;
		}
		// The raw delta is added and then apply clamps it, so a drag past an edge stops at that
		// edge.
		mSuppMatrix.postTranslate(dx, dy);
		apply();
	}

	@Override
	public void onFling(float startX, float startY, float velocityX, float velocityY) {
	}

	@Override
	public void onScale(float scaleFactor, float focusX, float focusY) {
		if (mBitmap == null) {
			return;
		}
		float scale = getScale();
		// The product is clamped and then applied as a ratio. At a scale of 3.5 with factor 1.5
		// the target is 4, so the step is 4/3.5 around the pinch focus.
		float target = Math.max(1f, Math.min(MAX_SCALE, scale * scaleFactor));
		mSuppMatrix.postScale(target / scale, target / scale, focusX, focusY);
		apply();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The bitmap is detached from the view before recycling, so the view never draws a
		// recycled bitmap.
		mImageView.setImageBitmap(null);
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	/** Pinch through ScaleGestureDetector, one-finger drags by the distance moved. */
	private static class ScaleDragDetector implements GestureDetector {

		private final ScaleGestureDetector mScaleDetector;
		private OnGestureListener mListener;
		/**
		 * Position of the tracked finger at the last handled event, used to turn moves into
		 * deltas.
		 */
		private float mLastX, mLastY;
		/**
		 * -1 means no finger is tracked, and moves are then ignored.
		 */
		private int mPointerId = -1;

		ScaleDragDetector(Context context) {
			mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					if (mListener != null) {
						mListener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
					}
					return true;
				}
			});
		}

		@Override
		public boolean isScaling() {
			return mScaleDetector.isInProgress();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The scale detector sees each event first, so isScaling is current when the move
			// below is handled.
			mScaleDetector.onTouchEvent(event);
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					mPointerId = event.getPointerId(0);
					mLastX = event.getX();
					mLastY = event.getY();
					break;
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_POINTER_DOWN:
					// A second finger going down or up stops dragging until all fingers lift and a
					// new ACTION_DOWN starts tracking again. This keeps a delta from ever being
					// taken against a stale mLastX.
					mPointerId = -1;
					break;
				case MotionEvent.ACTION_MOVE:
					int index = event.findPointerIndex(mPointerId);
					// findPointerIndex returns -1 for the untracked id, so a move after a pinch
					// does nothing.
					if (index >= 0 && event.getPointerCount() == 1 && !isScaling()) {
						float x = event.getX(index), y = event.getY(index);
						if (mListener != null) {
							mListener.onDrag(x - mLastX, y - mLastY);
						}
						mLastX = x;
						mLastY = y;
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					mPointerId = -1;
					break;
				default:
					break;
			}
			return true;
		}

		@Override
		public void setOnGestureListener(OnGestureListener listener) {
			mListener = listener;
		}
	}
}
