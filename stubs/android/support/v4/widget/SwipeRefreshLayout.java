// Stand-in for the support library's SwipeRefreshLayout as of version 21 (only 19.1.0, whose class lacks these
// members, is served): a layout holding one child that calls its OnRefreshListener when pulled down from the top
// past a threshold, and draws a round progress disc while dragged or refreshing.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SwipeRefreshLayout extends ViewGroup {
	public static final int LARGE = 0;

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final float DRAG_RATE = 0.5f;

	private OnRefreshListener mListener;
	private boolean mRefreshing;
	private int[] mColors = { 0xff000000 };
	private int mBackgroundColor = 0xfffafafa;
	private int mDiameter;
	private final int mThreshold;
	private final int mTouchSlop;
	private final float mDensity;
	private float mStartY;
	private boolean mBeingDragged;
	private float mDragDistance;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mArc = new RectF();

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mDensity = getResources().getDisplayMetrics().density;
		mDiameter = Math.round(40 * mDensity);
		mThreshold = Math.round(64 * mDensity);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void setRefreshing(boolean refreshing) {
		mRefreshing = refreshing;
		invalidate();
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	public void setColorSchemeResources(int... colorResIds) {
		int[] colors = new int[colorResIds.length];
		for (int i = 0; i < colorResIds.length; i++)
			colors[i] = getResources().getColor(colorResIds[i]);
		if (colors.length > 0)
			mColors = colors;
		invalidate();
	}

	public void setProgressBackgroundColor(int colorRes) {
		mBackgroundColor = getResources().getColor(colorRes);
		invalidate();
	}

	/**
	 * In the support library, a size other than LARGE or DEFAULT is ignored; in this stub, any
	 * value other than LARGE sets the 40 dp disc.
	 */
	public void setSize(int size) {
		mDiameter = Math.round((size == LARGE ? 56 : 40) * mDensity);
		invalidate();
	}

	private View getChild() {
		return getChildCount() > 0 ? getChildAt(0) : null;
	}

	private boolean canChildScrollUp() {
		View child = getChild();
		return child != null && child.canScrollVertically(-1);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		View child = getChild();
		if (child != null) {
			child.measure(
					MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View child = getChild();
		if (child != null)
			child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + child.getMeasuredWidth(),
					getPaddingTop() + child.getMeasuredHeight());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isEnabled() || mRefreshing || canChildScrollUp())
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = ev.getY();
			mBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (ev.getY() - mStartY > mTouchSlop)
				mBeingDragged = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mBeingDragged = false;
			break;
		}
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled() || mRefreshing || canChildScrollUp())
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			mDragDistance = Math.max(0, (ev.getY() - mStartY) * DRAG_RATE);
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean refresh = ev.getActionMasked() == MotionEvent.ACTION_UP && mDragDistance > mThreshold;
			mBeingDragged = false;
			mDragDistance = 0;
			if (refresh) {
				setRefreshing(true);
				if (mListener != null)
					mListener.onRefresh();
			}
			invalidate();
			return true;
		}
		return false;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!mRefreshing && mDragDistance <= 0)
			return;
		float offset = mRefreshing ? mThreshold : Math.min(mDragDistance, mThreshold * 1.5f);
		float cx = getWidth() / 2f, cy = offset - mDiameter / 2f, radius = mDiameter / 2f;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mBackgroundColor);
		canvas.drawCircle(cx, cy, radius, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(radius / 4);
		// Only the first scheme colour is drawn, as a still arc; the support library's spinner
		// rotates and cycles through every colour while refreshing.
		mPaint.setColor(mColors[0]);
		mArc.set(cx - radius / 2, cy - radius / 2, cx + radius / 2, cy + radius / 2);
		canvas.drawArc(mArc, -90, mRefreshing ? 300 : 300 * Math.min(1f, mDragDistance / mThreshold), false, mPaint);
	}
}
