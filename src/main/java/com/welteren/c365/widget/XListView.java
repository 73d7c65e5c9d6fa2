/*
 * Touch moves change two sizes: the height of the header's holder, which starts at 0, and the
 * bottom margin of the footer content, each by the finger movement divided by OFFSET_RATIO. On
 * release, onTouchEvent compares them with their thresholds, starts a refresh or load through the
 * listener, and animates them back with one shared Scroller stepped by the posted mScrollBackStep;
 * mScrollBack says which of the two is moving. mPullRefreshing and mPullLoading hold from the
 * start of a refresh or load until stopRefresh or stopLoadMore. mTotalItemCount, updated from the
 * list's own scroll callbacks, tells when the last row is on screen.
 */
package com.welteren.c365.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.welteren.c365.R;

/**
 * A ListView with a pull-down refresh header (always row 0) and a load-more footer. Pulling the
 * header past its full height and letting go calls onRefresh; the footer, when enabled, calls
 * onLoadMore on a tap, a pull up past the last row, or (with auto load) on reaching the end.
 * The caller ends either with stopRefresh / stopLoadMore.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final int STATE_NORMAL = 0;
	/**
	 * Ready means that letting go now would start the refresh or load.
	 */
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;

	private static final int SCROLL_BACK_HEADER = 0;
	private static final int SCROLL_BACK_FOOTER = 1;
	private static final int SCROLL_DURATION = 400;
	/**
	 * Finger movement is divided by this, so a 90 px drag opens the header by 50 px.
	 */
	private static final float OFFSET_RATIO = 1.8f;

	/**
	 * -1 means no previous touch position; the next event then starts from its own.
	 */
	private float mLastY = -1;
	private Scroller mScroller;
	private int mScrollBack;
	private IXListViewListener mListener;

	private LinearLayout mHeaderView;
	private LinearLayout mHeaderHolder;
	private View mHeaderContent;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	/**
	 * 60 dp: both the pull needed to refresh and the height the header keeps while refreshing.
	 */
	private int mHeaderContentHeight;
	private int mHeaderState = STATE_NORMAL;

	private LinearLayout mFooterView;
	private View mFooterContent;
	private ProgressBar mFooterProgress;
	private TextView mFooterHint;
	/**
	 * 50 dp of footer margin is needed to load on release.
	 */
	private int mPullLoadDelta;

	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;
	private boolean mEnablePullLoad = false;
	private boolean mEnableAutoLoad = false;
	private boolean mPullLoading = false;
	private boolean mFooterAdded = false;
	/**
	 * Rows of the list including header and footer, as last reported by onScroll; the last row's
	 * position is this minus 1.
	 */
	private int mTotalItemCount;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		// The list reports its own scrolling here, to track the row count and to load
		// automatically.
		super.setOnScrollListener(this);
		mHeaderContentHeight = dp(60);
		mPullLoadDelta = dp(50);

		// Header row: a holder whose height follows the pull, its content pinned to the bottom.
		mHeaderView = new LinearLayout(context);
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The holder starts at height 0, so the header row is closed; with bottom gravity the
		// fixed-height content shows from its bottom edge up as the holder grows.
		mHeaderHolder = new LinearLayout(context);
		mHeaderHolder.setGravity(Gravity.BOTTOM);
		mHeaderView.addView(mHeaderHolder, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.setGravity(Gravity.CENTER);
		mHeaderArrow = new ImageView(context);
		mHeaderArrow.setImageResource(android.R.drawable.arrow_down_float);
		content.addView(mHeaderArrow, new LinearLayout.LayoutParams(dp(24), dp(24)));
		mHeaderProgress = new ProgressBar(context);
		mHeaderProgress.setVisibility(View.GONE);
		content.addView(mHeaderProgress, new LinearLayout.LayoutParams(dp(24), dp(24)));
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setGravity(Gravity.CENTER);
		texts.setPadding(dp(12), 0, 0, 0);
		mHeaderHint = newText(context, 14);
		mHeaderHint.setText(R.string.xlistview_header_hint_normal);
		texts.addView(mHeaderHint);
		mHeaderTime = newText(context, 12);
		texts.addView(mHeaderTime);
		content.addView(texts);
		mHeaderContent = content;
		mHeaderHolder.addView(content, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, mHeaderContentHeight));
		// Added here, before any adapter, so the header is always position 0.
		addHeaderView(mHeaderView);

		// Footer: its bottom margin grows while the list is pulled up past the end.
		mFooterView = new LinearLayout(context);
		mFooterView.setOrientation(LinearLayout.VERTICAL);
		LinearLayout footerContent = new LinearLayout(context);
		footerContent.setOrientation(LinearLayout.HORIZONTAL);
		footerContent.setGravity(Gravity.CENTER);
		footerContent.setPadding(0, dp(12), 0, dp(12));
		mFooterProgress = new ProgressBar(context);
		mFooterProgress.setVisibility(View.GONE);
		footerContent.addView(mFooterProgress, new LinearLayout.LayoutParams(dp(24), dp(24)));
		mFooterHint = newText(context, 14);
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
		mFooterHint.setPadding(dp(8), 0, 0, 0);
		footerContent.addView(mFooterHint);
		mFooterContent = footerContent;
		mFooterView.addView(footerContent, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// startLoadMore ignores the tap unless loading is enabled and not already running.
				startLoadMore();
			}
		});
		// The footer starts hidden and not clickable until setPullLoadEnable(true).
		setFooterShown(false);
	}

	private TextView newText(Context context, int sp) {
		TextView tv = new TextView(context);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		tv.setTextColor(0xFF888888);
		tv.setGravity(Gravity.CENTER);
		return tv;
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes last, so it is added once, before the first adapter.
		if (!mFooterAdded) {
			mFooterAdded = true;
			// Added as a row that cannot be selected and carries no data.
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// INVISIBLE hides the arrow and texts but keeps their space; the header no longer opens on
		// a pull.
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!enable) {
			// Turning loading off also clears a running load, so a later stopLoadMore does
			// nothing.
			mPullLoading = false;
		}
		setFooterShown(enable);
		setFooterState(STATE_NORMAL);
	}

	public void setAutoLoadEnable(boolean enable) {
		mEnableAutoLoad = enable;
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	/**
	 * The text under the header's hint, e.g. the time of the last refresh.
	 */
	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			// With the flag cleared, resetHeaderHeight animates the header to 0 instead of keeping
			// it open.
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(STATE_NORMAL);
		}
	}

	private void setFooterShown(boolean shown) {
		mFooterContent.setVisibility(shown ? View.VISIBLE : View.GONE);
		mFooterView.setClickable(shown);
	}

	private void setHeaderState(int state) {
		// An unchanged state is skipped, so the texts and arrow are not set again on every move.
		if (state == mHeaderState) {
			return;
		}
		if (state == STATE_LOADING) {
			mHeaderArrow.setVisibility(View.GONE);
			mHeaderProgress.setVisibility(View.VISIBLE);
			mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		} else {
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderProgress.setVisibility(View.GONE);
			// The arrow is turned over once releasing would refresh.
			mHeaderArrow.setRotation(state == STATE_READY ? 180 : 0);
			mHeaderHint.setText(state == STATE_READY ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
		}
		mHeaderState = state;
	}

	private void setFooterState(int state) {
		mFooterProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
		if (state == STATE_LOADING) {
			mFooterHint.setText(R.string.xlistview_header_hint_loading);
		} else {
			mFooterHint.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready
					: R.string.xlistview_footer_hint_normal);
		}
	}

	private int getHeaderHeight() {
		// The header height is the holder's layout height, not its measured height.
		return mHeaderHolder.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderHolder.getLayoutParams();
		// Clamped at 0, so pushing back past closed leaves the header closed.
		lp.height = Math.max(0, height);
		mHeaderHolder.setLayoutParams(lp);
	}

	private int getFooterMargin() {
		return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterMargin(int margin) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
		lp.bottomMargin = Math.max(0, margin);
		mFooterContent.setLayoutParams(lp);
	}

	private void updateHeaderHeight(float delta) {
		setHeaderHeight((int) delta + getHeaderHeight());
		if (mEnablePullRefresh && !mPullRefreshing) {
			// Example: content height 120 px; a header opened to 130 px shows the ready state, at
			// 120 or less the normal one. During a refresh the loading state stays.
			setHeaderState(getHeaderHeight() > mHeaderContentHeight ? STATE_READY : STATE_NORMAL);
		}
		// Keeps the list at the top so the growing header stays in view.
		setSelection(0);
	}

	private void resetHeaderHeight() {
		int height = getHeaderHeight();
		// A closed header needs only its state reset, and not even that while refreshing.
		if (height == 0) {
			if (!mPullRefreshing) {
				setHeaderState(STATE_NORMAL);
			}
			return;
		}
		// While refreshing, the header stays open at its full height.
		if (mPullRefreshing && height <= mHeaderContentHeight) {
			return;
		}
		// Example while refreshing with content height 120: a header at 180 animates to 120;
		// otherwise any open height animates to 0.
		int finalHeight = mPullRefreshing ? mHeaderContentHeight : 0;
		mScrollBack = SCROLL_BACK_HEADER;
		startScrollBack(height, finalHeight);
	}

	private void updateFooterMargin(float delta) {
		int margin = getFooterMargin() + (int) delta;
		if (mEnablePullLoad && !mPullLoading) {
			// The state is chosen from the margin before setFooterMargin clamps it at 0.
			setFooterState(margin > mPullLoadDelta ? STATE_READY : STATE_NORMAL);
		}
		setFooterMargin(margin);
	}

	private void resetFooterMargin() {
		int margin = getFooterMargin();
		// A margin already at 0 needs no animation.
		if (margin > 0) {
			mScrollBack = SCROLL_BACK_FOOTER;
			startScrollBack(margin, 0);
		}
	}

	private void startRefresh() {
		// There is no guard here; onTouchEvent calls this only when no refresh is running.
		mPullRefreshing = true;
		setHeaderState(STATE_LOADING);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Reached from the footer tap, the release past the footer and auto load; a call while
		// loading is ignored.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		setFooterState(STATE_LOADING);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			// With no previous position, the first event becomes the reference, so its delta is 0.
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastY = ev.getRawY();
				// Stops a running scroll-back so the header or footer is held at its current size.
				removeCallbacks(mScrollBackStep);
				mScroller.forceFinished(true);
				break;
			case MotionEvent.ACTION_MOVE:
				float deltaY = ev.getRawY() - mLastY;
				mLastY = ev.getRawY();
				// The header grows on a pull down while the header row is on screen, and once open
				// follows moves both ways; otherwise the footer margin grows on a pull up while
				// the last row is on screen.
				if (mEnablePullRefresh && getFirstVisiblePosition() == 0
						&& (getHeaderHeight() > 0 || deltaY > 0)) {
					updateHeaderHeight(deltaY / OFFSET_RATIO);
				} else if (mEnablePullLoad && !mPullLoading
						&& getLastVisiblePosition() == mTotalItemCount - 1
						&& (getFooterMargin() > 0 || deltaY < 0)) {
					// Negated because an upward finger move gives a negative deltaY.
					updateFooterMargin(-deltaY / OFFSET_RATIO);
				}
				break;
			// Any other action, such as UP or CANCEL, ends the pull.
			default:
				mLastY = -1;
				if (getFirstVisiblePosition() == 0) {
					if (mEnablePullRefresh && !mPullRefreshing
							&& getHeaderHeight() > mHeaderContentHeight) {
						// The refresh starts first, so resetHeaderHeight below sees
						// mPullRefreshing and keeps the header at its content height.
						startRefresh();
					}
					resetHeaderHeight();
				}
				if (getLastVisiblePosition() == mTotalItemCount - 1) {
					// A load already running is not started again; the margin goes back to 0
					// either way.
					if (mEnablePullLoad && getFooterMargin() > mPullLoadDelta) {
						startLoadMore();
					}
					resetFooterMargin();
				}
				break;
		}
		// The list handles every event too, so it scrolls normally when neither end is being
		// pulled.
		return super.onTouchEvent(ev);
	}

	/** Moves the header or footer back one frame at a time. */
	private final Runnable mScrollBackStep = new Runnable() {
		@Override
		public void run() {
			// Each step applies the scroller's current Y; the loop stops once computeScrollOffset
			// reports the scroller finished.
			boolean more = mScroller.computeScrollOffset();
			if (mScrollBack == SCROLL_BACK_HEADER) {
				setHeaderHeight(mScroller.getCurrY());
				// A header that has closed fully returns to the normal state, unless a refresh is
				// running.
				if (!more && !mPullRefreshing && getHeaderHeight() == 0) {
					setHeaderState(STATE_NORMAL);
				}
			} else {
				setFooterMargin(mScroller.getCurrY());
			}
			if (more) {
				postDelayed(this, 16);
			}
		}
	};

	private void startScrollBack(int from, int to) {
		removeCallbacks(mScrollBackStep);
		// Scroller Y runs from the current size to the target over SCROLL_DURATION ms.
		mScroller.startScroll(0, from, 0, to - from, SCROLL_DURATION);
		post(mScrollBackStep);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeCallbacks(mScrollBackStep);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// With auto load, the list coming to rest with its last row on screen loads more.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && mEnableAutoLoad && mEnablePullLoad
				&& getLastVisiblePosition() == mTotalItemCount - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only the row count is kept; onTouchEvent and auto load compare positions with it.
		mTotalItemCount = totalItemCount;
	}
}
