package com.welteren.c365.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Shows the current page as "page/count", counting from 1. Colour and size come from
 * android:textColor and android:textSize, or setTextColor.
 */
public class PageIndicatorsView extends View {

	/**
	 * The order of this array sets the indexes read below: index 0 is the text size and index 1 is
	 * the colour.
	 */
	private static final int[] ATTRS = {android.R.attr.textSize, android.R.attr.textColor};

	private Paint mPaint;
	private int mPage;
	private int mPageCount;

	public PageIndicatorsView(Context context) {
		this(context, null);
	}

	public PageIndicatorsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextAlign(Paint.Align.CENTER);
		// These defaults of 14sp and grey are used when no AttributeSet is given or when the
		// layout leaves either attribute out.
		float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				getResources().getDisplayMetrics());
		int color = Color.GRAY;
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
			size = a.getDimension(0, size);
			color = a.getColor(1, color);
			a.recycle();
		}
		mPaint.setTextSize(size);
		mPaint.setColor(color);
	}

	/**
	 * page counts from 0; nothing is shown while pageCount is below 1.
	 */
	public void setPageInfo(int page, int pageCount) {
		mPage = page;
		mPageCount = pageCount;
		// A relayout is needed as well as a redraw because the text width changes with the number
		// of digits, for example from "9/10" to "10/10".
		requestLayout();
		invalidate();
	}

	public void setTextColor(int color) {
		mPaint.setColor(color);
		invalidate();
	}

	private String getText() {
		// For example, page 0 with a count of 5 gives "1/5". A count of 0 gives an empty string,
		// which onDraw skips.
		return mPageCount < 1 ? "" : (mPage + 1) + "/" + mPageCount;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		int w = (int) Math.ceil(mPaint.measureText(getText())) + getPaddingLeft() + getPaddingRight();
		// The height comes from the font's ascent and descent, not from the text. An empty
		// indicator therefore still reserves one line of height.
		int h = (int) Math.ceil(fm.descent - fm.ascent) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		String text = getText();
		if (text.length() == 0) {
			return;
		}
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		float x = getWidth() / 2f;
		// Ascent is negative, so subtracting half of ascent plus descent moves the baseline down
		// until the glyphs sit centred on the view's middle.
		float y = getHeight() / 2f - (fm.ascent + fm.descent) / 2f;
		canvas.drawText(text, x, y, mPaint);
	}
}
