/*
 * Keeps the wheel's position as a current item index plus a pixel offset, scrollingOffset, and
 * every movement goes through doScroll. doScroll moves the offset, turns whole items of it into
 * changes of the current item and tells the changing listeners. Drags reach doScroll through a
 * GestureDetector; flings, tapped turns and the final settling run a Scroller whose positions the
 * posted animationStep feeds to doScroll frame by frame. When a run that is not a settle ends,
 * justify runs one more short animation to offset zero, and finishScrolling then ends the
 * movement. Item views come from the adapter, are recycled per drawing slot and are drawn by hand,
 * not added as children.
 */
package com.welteren.c365.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

import com.welteren.c365.view.viewinterface.OnWheelChangedListener;
import com.welteren.c365.view.viewinterface.OnWheelScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel picker: the adapter's item views stacked, the current one in the middle.
 * Dragging or flinging turns it and it settles on the nearest item; a tap on an item above or
 * below turns to it. A cyclic wheel wraps around from the last item to the first.
 * Changing listeners hear every change of the current item, scrolling listeners the start and
 * end of each movement.
 */
public class WheelView extends View {

	/**
	 * With the default of 5, onMeasure asks for room for five items and onDraw paints the current
	 * item with three more on each side.
	 */
	private static final int DEF_VISIBLE_ITEMS = 5;
	private static final int DEF_ITEM_HEIGHT_DP = 40;
	private static final int JUSTIFY_DURATION = 300;
	/**
	 * Milliseconds between animation steps, about one frame at 60 frames per second.
	 */
	private static final int FRAME_DELAY = 16;

	private Adapter adapter;
	private int currentItem = 0;
	private int visibleItems = DEF_VISIBLE_ITEMS;
	private boolean isCyclic = false;
	/**
	 * Cached pixel height of one item; 0 means not measured yet, and getItemHeight then measures
	 * again or falls back to the default.
	 */
	private int itemHeight = 0;
	/** How far the items are moved down from their resting place, within half an item. */
	private int scrollingOffset = 0;

	/**
	 * True from the first movement until finishScrolling, so scrolling listeners hear one start
	 * and one finish per movement, however many drags, flings or settles it has.
	 */
	private boolean isScrollingPerformed = false;
	/**
	 * Set while the settling animation from justify runs, so that its end finishes the movement
	 * instead of settling again.
	 */
	private boolean isJustifying = false;
	private Scroller scroller;
	/**
	 * The scroller's Y at the previous step; each animation starts its scroller at 0, so this is
	 * reset to 0 before each one and steps pass on only the change.
	 */
	private int lastScrollY;
	private GestureDetector gestureDetector;

	/**
	 * One recycled view per drawing slot, handed back to the adapter as the convert view for that
	 * slot; slot 0 also serves for measuring.
	 */
	private List<View> itemViews = new ArrayList<View>();
	private Paint linePaint;
	private Paint shadePaint;

	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			onDataChanged();
		}

		@Override
		public void onInvalidated() {
			onDataChanged();
		}
	};

	/**
	 * Scroller Y grows as the wheel turns forward, which moves the items up, hence the negated
	 * delta. The step reposts itself while the scroller runs; at its end a settle finishes the
	 * movement and any other run is followed by justify.
	 */
	private final Runnable animationStep = new Runnable() {
		@Override
		public void run() {
			scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			int delta = y - lastScrollY;
			lastScrollY = y;
			if (delta != 0) {
				doScroll(-delta);
			}
			if (!scroller.isFinished()) {
				postDelayed(this, FRAME_DELAY);
			} else if (isJustifying) {
				isJustifying = false;
				finishScrolling();
			} else {
				justify();
			}
		}
	};

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Touching a moving wheel stops the fling or settle where it is; the movement is
				// not finished, so scrolling listeners hear no finish until a later settle.
				// Returning true lets the detector report the rest of the gesture.
				if (!scroller.isFinished()) {
					scroller.forceFinished(true);
					removeCallbacks(animationStep);
					isJustifying = false;
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				startScrolling();
				// distanceY is positive when the finger moves up, so negating it moves the items
				// with the finger.
				doScroll((int) -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				startScrolling();
				lastScrollY = 0;
				// The bounds are wide enough not to stop the fling; doScroll holds a non-cyclic
				// wheel at its ends.
				scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -Integer.MAX_VALUE / 2,
						Integer.MAX_VALUE / 2);
				startAnimation();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int h = getItemHeight();
				// Counts item heights from the center slot to the tap. Example: view height 200,
				// item height 40, offset 0, tap at y 180: (180 - 100) / 40 = 2, so the wheel turns
				// two items forward; a tap on the center item gives 0 and only settles.
				int items = Math.round((e.getY() - getHeight() / 2f - scrollingOffset) / h);
				if (items != 0) {
					scroll(items, JUSTIFY_DURATION);
				} else {
					justify();
				}
				return true;
			}
		});
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(0xFFBBBBBB);
		// The line is one dp wide, but never thinner than 1 px.
		linePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
		shadePaint = new Paint();
	}

	public void setViewAdapter(Adapter viewAdapter) {
		// Moves the data observer from the old adapter to the new one, so only the shown adapter
		// triggers onDataChanged; null leaves the wheel empty.
		if (adapter != null) {
			adapter.unregisterDataSetObserver(dataObserver);
		}
		adapter = viewAdapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
		}
		onDataChanged();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Shows that item at once. On a cyclic wheel an index outside the items wraps around;
	 * otherwise it is limited to the first or last item.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		index = normalize(index, count);
		// The item comes to rest exactly in the center slot, and listeners hear only a real change
		// of index.
		scrollingOffset = 0;
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			notifyChangingListeners(old, currentItem);
		}
		invalidate();
	}

	/**
	 * Turns the wheel by that many items (negative turns back) within time milliseconds.
	 */
	public void scroll(int itemsToScroll, int time) {
		if (getItemsCount() == 0) {
			return;
		}
		// Before layout there is no size to animate in, so the wheel jumps to the target item
		// instead.
		if (getWidth() == 0) {
			setCurrentItem(currentItem + itemsToScroll);
			return;
		}
		int h = getItemHeight();
		// Cancels any running animation, including a settle, so its end cannot finish this
		// movement early.
		scroller.forceFinished(true);
		removeCallbacks(animationStep);
		isJustifying = false;
		startScrolling();
		lastScrollY = 0;
		// Adding scrollingOffset makes the run end exactly on the target. Example: item height 40,
		// offset 10, two items: the run covers 90 px, and doScroll leaves offset 10 - 90 + 2 * 40
		// = 0 with the current item two further on.
		scroller.startScroll(0, 0, 0, itemsToScroll * h + scrollingOffset, time);
		startAnimation();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private void notifyChangingListeners(int oldValue, int newValue) {
		// Iterates over a copy so a listener may add listeners while being told.
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	private int normalize(int index, int count) {
		if (isCyclic) {
			// Java's % keeps the sign, so a negative index is shifted up: -1 with 10 items gives
			// 9. Without cycling the index is clamped to 0..count-1.
			index %= count;
			return index < 0 ? index + count : index;
		}
		return Math.max(0, Math.min(count - 1, index));
	}

	private void onDataChanged() {
		// The adapter may now give different views or heights, so cached ones are dropped. A
		// current index past the new end moves to the last item and listeners are told; an empty
		// adapter leaves it unchanged.
		itemViews.clear();
		itemHeight = 0;
		int count = getItemsCount();
		if (count > 0 && currentItem >= count) {
			int old = currentItem;
			currentItem = count - 1;
			notifyChangingListeners(old, currentItem);
		}
		requestLayout();
		invalidate();
	}

	private void startScrolling() {
		if (!isScrollingPerformed) {
			isScrollingPerformed = true;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (isScrollingPerformed) {
			isScrollingPerformed = false;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingFinished(this);
			}
		}
		invalidate();
	}

	private void startAnimation() {
		// Drops any queued step so only one animation loop runs.
		removeCallbacks(animationStep);
		post(animationStep);
	}

	/** Settles on the nearest item. */
	private void justify() {
		// The scroller runs from 0 to scrollingOffset and doScroll subtracts each step, so the
		// offset reaches 0 with the current item unchanged. With the offset already 0, or no item
		// height measured yet, the movement finishes at once.
		if (scrollingOffset != 0 && itemHeight > 0) {
			isJustifying = true;
			lastScrollY = 0;
			scroller.startScroll(0, 0, 0, scrollingOffset, JUSTIFY_DURATION);
			startAnimation();
		} else {
			finishScrolling();
		}
	}

	/** Moves the items down by delta pixels (up when negative). */
	private void doScroll(int delta) {
		// Any offset beyond half an item becomes whole items: round(offset / h) items move into
		// the center. Example: h 40, current 3, offset 0, delta 25: 25 rounds to one item, so item
		// 2 becomes current and the offset becomes 25 - 40 = -15.
		int count = getItemsCount();
		int h = getItemHeight();
		if (count == 0) {
			return;
		}
		scrollingOffset += delta;
		int itemsMoved = Math.round((float) scrollingOffset / h);
		int pos = currentItem - itemsMoved;
		if (isCyclic) {
			pos = normalize(pos, count);
		} else if (pos < 0) {
			itemsMoved = currentItem;
			pos = 0;
		} else if (pos >= count) {
			itemsMoved = currentItem - count + 1;
			pos = count - 1;
		}
		int offset = scrollingOffset - itemsMoved * h;
		if (!isCyclic) {
			// Past either end the wheel gives only half an item.
			if (pos == 0 && offset > h / 2) {
				// Example: h 40, at item 0 with offset 0, a drag of 30 rounds to one item, is cut
				// back to none, and the offset 30 is limited to 20.
				offset = h / 2;
			} else if (pos == count - 1 && offset < -h / 2) {
				offset = -h / 2;
			}
		}
		if (pos != currentItem) {
			int old = currentItem;
			currentItem = pos;
			notifyChangingListeners(old, currentItem);
		}
		scrollingOffset = offset;
		invalidate();
	}

	private int getItemHeight() {
		// One height, measured from the current item at the content width, is used for every slot.
		// With no items, no width yet or a zero measured height, 40 dp is returned without
		// caching, so a later call measures again.
		if (itemHeight > 0) {
			return itemHeight;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		if (getItemsCount() > 0 && width > 0) {
			View v = getItemView(0, currentItem);
			measureItem(v, width);
			itemHeight = v.getMeasuredHeight();
		}
		if (itemHeight <= 0) {
			return (int) (DEF_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f);
		}
		return itemHeight;
	}

	private View getItemView(int slot, int index) {
		// Pads the list with nulls so the slot exists; a slot's first use passes a null convert
		// view, so the adapter creates one.
		while (itemViews.size() <= slot) {
			itemViews.add(null);
		}
		View v = adapter.getView(index, itemViews.get(slot), null);
		if (v.getLayoutParams() == null) {
			v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		itemViews.set(slot, v);
		return v;
	}

	private void measureItem(View v, int width) {
		// Lets the item wrap up to the given width at any height, then lays it out at that size so
		// draw() paints it within those bounds.
		v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for the first shown item's width and visibleItems item heights, plus padding.
		// Example: an 80 px item with five visible asks for 400 px plus padding, which resolveSize
		// fits into the parent's limits.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int itemH = (int) (DEF_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f);
		int itemW = 0;
		if (getItemsCount() > 0) {
			View v = getItemView(0, currentItem);
			int avail = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE >> 2
					: widthSize - getPaddingLeft() - getPaddingRight();
			measureItem(v, Math.max(0, avail));
			if (v.getMeasuredHeight() > 0) {
				itemH = v.getMeasuredHeight();
			}
			itemW = v.getMeasuredWidth();
		}
		int width = resolveSize(itemW + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(itemH * visibleItems + getPaddingTop() + getPaddingBottom(),
				heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new width can change how items wrap, so the height is measured again on next use.
		itemHeight = 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		if (count == 0 || width <= 0) {
			return;
		}
		int h = getItemHeight();
		float center = getHeight() / 2f;
		// One item beyond the visible count on each side fills the edges while the wheel rests
		// between items; with 5 visible, k runs from -3 to 3.
		int half = visibleItems / 2 + 1;
		int slot = 0;
		for (int k = -half; k <= half; k++) {
			int index = currentItem + k;
			if (isCyclic) {
				index = normalize(index, count);
			} else if (index < 0 || index >= count) {
				continue;
			}
			// The slot counts drawn items only, so each drawn item gets its own recycled view.
			View v = getItemView(slot++, index);
			measureItem(v, width);
			// Slot k sits k item heights from the center slot, shifted by the offset, and a
			// shorter item is centred within its slot.
			float top = center - h / 2f + k * h + scrollingOffset + (h - v.getMeasuredHeight()) / 2f;
			float left = getPaddingLeft() + (width - v.getMeasuredWidth()) / 2f;
			canvas.save();
			canvas.translate(left, top);
			v.draw(canvas);
			canvas.restore();
		}

		canvas.drawLine(0, center - h / 2f, getWidth(), center - h / 2f, linePaint);
		canvas.drawLine(0, center + h / 2f, getWidth(), center + h / 2f, linePaint);

		// Fades the items towards the top and bottom edges.
		float shade = Math.max(0, center - h / 2f);
		// The shade reaches from each edge to the center slot; when that slot fills the view
		// height, nothing is shaded.
		if (shade > 0) {
			shadePaint.setShader(new LinearGradient(0, 0, 0, shade, 0xDDFFFFFF, 0x00FFFFFF,
					Shader.TileMode.CLAMP));
			canvas.drawRect(0, 0, getWidth(), shade, shadePaint);
			shadePaint.setShader(new LinearGradient(0, getHeight() - shade, 0, getHeight(),
					0x00FFFFFF, 0xDDFFFFFF, Shader.TileMode.CLAMP));
			canvas.drawRect(0, getHeight() - shade, getWidth(), getHeight(), shadePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE && getParent() != null) {
			// Once the finger moves, the parent is asked not to take over the gesture, so a
			// scrolling parent cannot steal the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		// After a plain drag the detector does not handle the lift, so the wheel settles here;
		// after a fling or tap, or while an animation runs, the animation ends the movement
		// instead.
		if (!gestureDetector.onTouchEvent(event)
				&& (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL)
				&& scroller.isFinished()) {
			justify();
		}
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the posted animation steps once the view leaves the window.
		removeCallbacks(animationStep);
	}
}
