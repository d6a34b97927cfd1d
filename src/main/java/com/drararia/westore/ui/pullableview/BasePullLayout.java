package com.drararia.westore.ui.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Pull-to-refresh engine of the layouts in this package. Its content is its first child of its
 * own (usually a scroll view or a list). Pulling the content down while it shows its top, or up
 * while it shows its bottom, moves it; releasing past the threshold starts a refresh (down) or a
 * load (up), which the owner ends with finishRefresh/finishLoadMore. Releasing earlier springs back.
 */
public abstract class BasePullLayout extends RelativeLayout {
	/** Results for finishRefresh/finishLoadMore; any other value closes at once without a message. */
	public static final int SUCCEED = 0;
	public static final int FAIL = 1;
	public static final int DONE = 2;

	private static final int IDLE = 0;
	private static final int PULLING = 1;
	private static final int REFRESHING = 2;
	private static final int LOADING = 3;

	private final TextView headerView;
	private final TextView footerView;
	private final int threshold;
	private final int touchSlop;
	private int state = IDLE;
	private boolean pullingDown;
	private boolean overThreshold;
	private float downY;
	private float lastY;
	private float offset;

	private final Runnable resetRunnable = new Runnable() {
		@Override
		public void run() {
			reset();
		}
	};

	public BasePullLayout(Context context) {
		this(context, null);
	}

	public BasePullLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		threshold = (int) (60 * getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerView = createHintView(context, ALIGN_PARENT_TOP);
		footerView = createHintView(context, ALIGN_PARENT_BOTTOM);
	}

	private TextView createHintView(Context context, int rule) {
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		view.setVisibility(INVISIBLE);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, threshold);
		params.addRule(rule);
		addView(view, params);
		return view;
	}

	/** The view that is pulled: the first child that is not a hint view of this layout. */
	protected View getContentView() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != headerView && child != footerView) {
				return child;
			}
		}
		return null;
	}

	protected boolean canPullDown() {
		View content = getContentView();
		return content != null && !(content instanceof PullableNoDownScrollView) && !content.canScrollVertically(-1);
	}

	protected boolean canPullUp() {
		View content = getContentView();
		return content != null && !content.canScrollVertically(1);
	}

	/** Called when a pull-down is released past the threshold; the owner ends it with finishRefresh. */
	protected abstract void onPullDownRelease();

	/** Called when a pull-up is released past the threshold; the owner ends it with finishLoadMore. */
	protected abstract void onPullUpRelease();

	/** Called while pulling up whenever the pull crosses the threshold. */
	protected void onPullUpThreshold(boolean releaseToLoad) {
	}

	/** Called when the layout is back at rest. */
	protected void onPullFinished() {
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = ev.getY();
			return false;
		case MotionEvent.ACTION_MOVE:
			return startPullIfNeeded(ev.getY());
		default:
			return state == PULLING;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (startPullIfNeeded(ev.getY())) {
				// Half the finger's travel, kept on the side the pull started on.
				offset += (ev.getY() - lastY) / 2;
				offset = pullingDown ? Math.max(0, offset) : Math.min(0, offset);
				lastY = ev.getY();
				applyOffset();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (state == PULLING) {
				release();
			}
			return true;
		default:
			return true;
		}
	}

	private boolean startPullIfNeeded(float y) {
		if (state == PULLING) {
			return true;
		}
		if (state != IDLE) {
			return false;
		}
		float dy = y - downY;
		if ((dy > touchSlop && canPullDown()) || (dy < -touchSlop && canPullUp())) {
			state = PULLING;
			pullingDown = dy > 0;
			overThreshold = false;
			offset = 0;
			lastY = y;
			return true;
		}
		return false;
	}

	private void applyOffset() {
		View content = getContentView();
		if (content != null) {
			content.setTranslationY(offset);
		}
		headerView.setTranslationY(offset - threshold);
		footerView.setTranslationY(offset + threshold);
		headerView.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
		footerView.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
		if (state != PULLING) {
			return;
		}
		boolean over = Math.abs(offset) >= threshold;
		if (pullingDown) {
			headerView.setText(over ? "释放立即刷新" : "下拉刷新");
		} else {
			footerView.setText(over ? "释放立即加载" : "上拉加载更多");
			if (over != overThreshold) {
				onPullUpThreshold(over);
			}
		}
		overThreshold = over;
	}

	private void release() {
		if (Math.abs(offset) < threshold) {
			reset();
		} else if (pullingDown) {
			state = REFRESHING;
			offset = threshold;
			headerView.setText("正在刷新...");
			applyOffset();
			onPullDownRelease();
		} else {
			state = LOADING;
			offset = -threshold;
			footerView.setText("正在加载...");
			applyOffset();
			onPullUpRelease();
		}
	}

	/** Shows the refreshing header without a pull (the owner has started a refresh itself). */
	protected void showRefreshing() {
		removeCallbacks(resetRunnable);
		state = REFRESHING;
		offset = threshold;
		headerView.setText("正在刷新...");
		applyOffset();
	}

	/** Ends a refresh: SUCCEED or FAIL show their message for half a second, any other value closes at once. */
	public void finishRefresh(int result) {
		finish(headerView, result, "刷新成功", "刷新失败");
	}

	/** Ends a load: SUCCEED or FAIL show their message for half a second, any other value closes at once. */
	public void finishLoadMore(int result) {
		finish(footerView, result, "加载成功", "加载失败");
	}

	private void finish(TextView hint, int result, String succeedText, String failText) {
		removeCallbacks(resetRunnable);
		if (result == SUCCEED || result == FAIL) {
			hint.setText(result == SUCCEED ? succeedText : failText);
			postDelayed(resetRunnable, 500);
		} else {
			reset();
		}
	}

	private void reset() {
		removeCallbacks(resetRunnable);
		boolean wasActive = state != IDLE;
		state = IDLE;
		offset = 0;
		applyOffset();
		if (wasActive) {
			onPullFinished();
		}
	}
}
