/*
 * Stand-in for the android-wheel library's WheelView (kankan.wheel.widget; the library is not
 * served by any reachable registry). Written from the app's callers: a vertical picker that shows
 * the rows of a WheelViewAdapter around the current item, moves them by dragging, flinging or an
 * animated setCurrentItem, settles on the nearest row, and tells its listeners when the current
 * item changes and when scrolling starts and ends.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * A vertical wheel of rows. The current item sits in the middle; the rows above and below it are
 * the neighbouring items, wrapping round at the ends when the wheel is cyclic.
 */
public class WheelView extends ViewGroup {

	/** Rows shown when the layout leaves the height open. */
	private static final int VISIBLE_ITEMS = 5;
	/** Duration of settling or of an animated move, in milliseconds. */
	private static final int SCROLL_DURATION = 400;
	/** Colour of the two lines around the middle row. */
	private static final int CENTER_LINE_COLOR = 0x70000000;
	/** Colour of the wheel's face behind the rows, light under the rows' dark text. */
	private static final int FACE_COLOR = 0xFFF0F0F0;

	/** The scroller is idle. */
	private static final int PHASE_NONE = 0;
	/** The scroller runs a fling; the wheel settles when it ends. */
	private static final int PHASE_FLING = 1;
	/** The scroller moves the wheel onto an item. */
	private static final int PHASE_SETTLE = 2;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	private boolean cyclic = false;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	/** Height of one row, in pixels; 0 until the rows have been measured. */
	private int itemHeight = 0;
	/** Shift of the rows from their resting place, in pixels; positive moves them down. */
	private int scrollingOffset = 0;
	/** Rows built on each side of the middle row; -1 before the first build. */
	private int builtRange = -1;
	private boolean rowsDirty = true;

	private final Scroller scroller;
	private int scrollerPhase = PHASE_NONE;
	private int lastScrollerY;
	/** True from the start of a drag or animation until the wheel has settled. */
	private boolean scrollingPerformed = false;

	private VelocityTracker velocityTracker;
	private boolean dragging = false;
	private float touchDownY;
	private float lastTouchY;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;

	private final Paint centerLinePaint;

	public WheelView(Context context) {
		super(context);
		scroller = new Scroller(context, new DecelerateInterpolator());
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		centerLinePaint = new Paint();
		centerLinePaint.setColor(CENTER_LINE_COLOR);
		centerLinePaint.setStrokeWidth(Math.max(1f, context.getResources().getDisplayMetrics().density));
		setWillNotDraw(false);
		setBackgroundColor(FACE_COLOR);
	}

	/**
	 * Sets the adapter that supplies the rows. The current item is kept, limited to the new item
	 * count.
	 */
	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		int count = getItemsCount();
		if (count > 0 && currentItem >= count) {
			currentItem = count - 1;
		}
		rowsChanged();
	}

	public WheelViewAdapter getViewAdapter() {
		return viewAdapter;
	}

	/**
	 * A cyclic wheel follows the last item with the first one again.
	 */
	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		rowsChanged();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Selects the item at index at once.
	 */
	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Selects the item at index, either at once or by scrolling the wheel there. An index outside
	 * the items wraps round on a cyclic wheel and is limited to the first or last item otherwise.
	 * The changing listeners hear of each item passed; the scrolling listeners hear of the start
	 * and end of an animated move.
	 */
	public void setCurrentItem(int index, boolean animated) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			index = cyclic ? wrapIndex(index, count) : Math.max(0, Math.min(index, count - 1));
		}
		if (index == currentItem && scrollingOffset == 0) {
			return;
		}
		if (animated && itemHeight > 0 && getWidth() > 0) {
			int steps = index - currentItem;
			if (cyclic) {
				// the shorter way round
				int otherWay = steps > 0 ? steps - count : steps + count;
				if (Math.abs(otherWay) < Math.abs(steps)) {
					steps = otherWay;
				}
			}
			startScrolling();
			startScroller(PHASE_SETTLE, -steps * itemHeight - scrollingOffset);
		} else {
			stopScroller();
			scrollingOffset = 0;
			if (index != currentItem) {
				changeCurrentItem(index);
			} else {
				positionRows();
				invalidate();
			}
			finishScrolling();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	// ---------------------------------------------------------------- items and rows

	private int getItemsCount() {
		return viewAdapter != null ? viewAdapter.getItemsCount() : 0;
	}

	private static int wrapIndex(int index, int count) {
		return ((index % count) + count) % count;
	}

	/**
	 * The adapter index shown at wheel position, or -1 for an empty slot past either end.
	 */
	private int itemIndexAt(int position) {
		int count = getItemsCount();
		if (count == 0) {
			return -1;
		}
		if (cyclic) {
			return wrapIndex(position, count);
		}
		return position >= 0 && position < count ? position : -1;
	}

	private void changeCurrentItem(int newItem) {
		int oldItem = currentItem;
		currentItem = newItem;
		rowsChanged();
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, oldItem, newItem);
		}
	}

	/**
	 * Rebuilds the rows at once when the wheel has been laid out, otherwise at the next layout.
	 */
	private void rowsChanged() {
		rowsDirty = true;
		if (getWidth() > 0 && builtRange >= 0 && !isInLayout()) {
			int oldHeight = itemHeight;
			buildRows(builtRange);
			measureRows(MeasureSpec.makeMeasureSpec(getContentWidth(), MeasureSpec.EXACTLY));
			positionRows();
			if (itemHeight != oldHeight) {
				requestLayout();
			}
		} else {
			requestLayout();
		}
		invalidate();
	}

	/**
	 * Replaces the rows by those for the items from range before to range after the current one.
	 */
	private void buildRows(int range) {
		removeAllViewsInLayout();
		builtRange = range;
		for (int k = -range; k <= range; k++) {
			View row = null;
			int index = itemIndexAt(currentItem + k);
			if (index >= 0) {
				row = viewAdapter.getItem(index, null, this);
			}
			if (row == null) {
				row = new View(getContext());
			}
			LayoutParams params = row.getLayoutParams();
			addViewInLayout(row, -1, params != null ? params : generateDefaultLayoutParams(), true);
		}
		rowsDirty = false;
	}

	/**
	 * Measures every row with the given width and takes the tallest as the row height.
	 */
	private void measureRows(int widthSpec) {
		int tallest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			LayoutParams params = row.getLayoutParams();
			int heightSpec = params != null && params.height > 0
					? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			row.measure(widthSpec, heightSpec);
			tallest = Math.max(tallest, row.getMeasuredHeight());
		}
		itemHeight = tallest;
	}

	private int getContentWidth() {
		return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
	}

	private int getContentHeight() {
		return Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
	}

	/**
	 * Places the rows one under the other with the current item in the middle, shifted by the
	 * scrolling offset.
	 */
	private void positionRows() {
		int left = getPaddingLeft();
		int right = left + getContentWidth();
		int middleTop = getPaddingTop() + (getContentHeight() - itemHeight) / 2 + scrollingOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			int slotTop = middleTop + (i - builtRange) * itemHeight;
			int top = slotTop + (itemHeight - row.getMeasuredHeight()) / 2;
			row.layout(left, top, right, top + row.getMeasuredHeight());
		}
	}

	// ---------------------------------------------------------------- measuring and drawing

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();

		if (rowsDirty || builtRange < 0) {
			buildRows(Math.max(builtRange, VISIBLE_ITEMS / 2 + 1));
		}

		int width;
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else {
			int widest = 0;
			int openSpec = widthMode == MeasureSpec.AT_MOST
					? MeasureSpec.makeMeasureSpec(Math.max(0, widthSize - horizontalPadding), MeasureSpec.AT_MOST)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			measureRows(openSpec);
			for (int i = 0; i < getChildCount(); i++) {
				widest = Math.max(widest, getChildAt(i).getMeasuredWidth());
			}
			width = widest + horizontalPadding;
			if (widthMode == MeasureSpec.AT_MOST) {
				width = Math.min(width, widthSize);
			}
		}
		width = Math.max(width, getSuggestedMinimumWidth());
		measureRows(MeasureSpec.makeMeasureSpec(Math.max(0, width - horizontalPadding), MeasureSpec.EXACTLY));

		int height;
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			height = itemHeight * VISIBLE_ITEMS + verticalPadding;
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, heightSize);
			}
		}
		height = Math.max(height, getSuggestedMinimumHeight());
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int contentHeight = Math.max(0, b - t - getPaddingTop() - getPaddingBottom());
		// enough rows to fill the height, plus one on each side to scroll in
		int range = itemHeight > 0 ? contentHeight / itemHeight / 2 + 2 : VISIBLE_ITEMS / 2 + 1;
		if (rowsDirty || range != builtRange) {
			buildRows(range);
		}
		measureRows(MeasureSpec.makeMeasureSpec(Math.max(0, r - l - getPaddingLeft() - getPaddingRight()),
				MeasureSpec.EXACTLY));
		positionRows();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (itemHeight > 0) {
			float top = getPaddingTop() + (getContentHeight() - itemHeight) / 2f;
			float left = getPaddingLeft();
			float right = getWidth() - getPaddingRight();
			canvas.drawLine(left, top, right, top, centerLinePaint);
			canvas.drawLine(left, top + itemHeight, right, top + itemHeight, centerLinePaint);
		}
	}

	// ---------------------------------------------------------------- touch and scrolling

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// the rows only show items; every touch moves the wheel
		return isEnabled() && getItemsCount() > 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			// a touch stops a running fling or animation where it is
			stopScroller();
			touchDownY = event.getY();
			lastTouchY = touchDownY;
			dragging = false;
			break;

		case MotionEvent.ACTION_MOVE:
			float y = event.getY();
			if (!dragging && Math.abs(y - touchDownY) > touchSlop) {
				dragging = true;
				lastTouchY = y;
				startScrolling();
			}
			if (dragging) {
				int delta = (int) (y - lastTouchY);
				if (delta != 0) {
					lastTouchY += delta;
					doScroll(delta);
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			if (dragging) {
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				int velocity = (int) velocityTracker.getYVelocity();
				if (Math.abs(velocity) > minFlingVelocity) {
					startFling(velocity);
				} else {
					settle();
				}
			} else if (scrollingPerformed) {
				settle();
			}
			endTouch();
			break;

		case MotionEvent.ACTION_CANCEL:
			if (dragging || scrollingPerformed) {
				settle();
			}
			endTouch();
			break;

		default:
			break;
		}
		return true;
	}

	private void endTouch() {
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(false);
		}
	}

	/**
	 * Moves the rows by delta pixels, changing the current item each time a whole row has passed
	 * the middle. A wheel that is not cyclic stops at its first and last items.
	 */
	private void doScroll(int delta) {
		int count = getItemsCount();
		if (itemHeight <= 0 || count == 0) {
			return;
		}
		scrollingOffset += delta;
		int shift = scrollingOffset / itemHeight;
		int target = currentItem - shift;
		if (cyclic) {
			target = wrapIndex(target, count);
		} else {
			if (target < 0) {
				shift = currentItem;
				target = 0;
			} else if (target >= count) {
				shift = currentItem - (count - 1);
				target = count - 1;
			}
		}
		scrollingOffset -= shift * itemHeight;
		if (!cyclic && ((target == 0 && scrollingOffset > 0) || (target == count - 1 && scrollingOffset < 0))) {
			// nothing lies beyond the end: hold there and end a fling
			scrollingOffset = 0;
			if (scrollerPhase == PHASE_FLING) {
				scroller.forceFinished(true);
			}
		}
		if (target != currentItem) {
			changeCurrentItem(target);
		} else {
			positionRows();
			invalidate();
		}
	}

	/**
	 * Scrolls the wheel onto the nearest row; the scrolling ends there.
	 */
	private void settle() {
		if (itemHeight <= 0 || scrollingOffset == 0) {
			scrollingOffset = 0;
			positionRows();
			finishScrolling();
			return;
		}
		int offset = scrollingOffset;
		int delta;
		if (Math.abs(offset) > itemHeight / 2) {
			delta = offset > 0 ? itemHeight - offset : -itemHeight - offset;
		} else {
			delta = -offset;
		}
		startScroller(PHASE_SETTLE, delta);
	}

	private void startScroller(int phase, int distance) {
		stopScroller();
		scrollerPhase = phase;
		lastScrollerY = 0;
		scroller.startScroll(0, 0, 0, distance, SCROLL_DURATION);
		postInvalidateOnAnimation();
	}

	private void startFling(int velocity) {
		stopScroller();
		scrollerPhase = PHASE_FLING;
		lastScrollerY = 0;
		scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
		postInvalidateOnAnimation();
	}

	private void stopScroller() {
		if (scrollerPhase != PHASE_NONE) {
			scroller.forceFinished(true);
			scrollerPhase = PHASE_NONE;
		}
	}

	@Override
	public void computeScroll() {
		if (scrollerPhase == PHASE_NONE) {
			return;
		}
		boolean running = scroller.computeScrollOffset();
		int y = scroller.getCurrY();
		int delta = y - lastScrollerY;
		lastScrollerY = y;
		if (delta != 0) {
			doScroll(delta);
		}
		if (running && !scroller.isFinished()) {
			postInvalidateOnAnimation();
			return;
		}
		int phase = scrollerPhase;
		scrollerPhase = PHASE_NONE;
		if (phase == PHASE_FLING || scrollingOffset != 0) {
			settle();
		} else {
			finishScrolling();
		}
	}

	private void startScrolling() {
		if (!scrollingPerformed) {
			scrollingPerformed = true;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (scrollingPerformed) {
			scrollingPerformed = false;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingFinished(this);
			}
		}
		invalidate();
	}
}
