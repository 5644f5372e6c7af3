/*
 * Lets a ListView reorder rows by dragging. A touch down on a visible grabber inside a draggable
 * row starts a drag, and both the intercept and touch handlers route events to it. On lift, the
 * source and target positions go to the DropListener, which must move the data itself. The list
 * only dims the dragged row and scrolls near its edges. Subclasses change the grabber id, which
 * rows may move and how the drop is clamped.
 */
package com.welrirel.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.pelvetor.mobile.R;

/**
 * 可拖动排序的列表：按住行上的拖动条 (R.id.grabber) 把该行拖到新位置
 */
public class SharpListView extends ListView {

	/**
	 * Rows can be dragged only while TAG_EDIT_MODE is set and TAG_DELETE_MODE is not.
	 */
	public boolean TAG_EDIT_MODE = false;

	public boolean TAG_DELETE_MODE = false;

	/** 可移动的行数上限 (不含) */
	public int mMaxRange = 0;

	/** 前面固定不能移动的行数 */
	public int mEditLockedItems = 0;

	private DropListener mDropListener;

	private int mDragPos = INVALID_POSITION;

	private View mDragView;

	public interface DropListener {
		void drop(int from, int to);
	}

	public SharpListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SharpListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	/** 行内拖动条的 id */
	protected int grabberId() {
		return R.id.grabber;
	}

	/** 该行现在能否拖动 */
	protected boolean canDrag(int position) {
		return TAG_EDIT_MODE && !TAG_DELETE_MODE && position >= mEditLockedItems && position < mMaxRange;
	}

	/** 放下的位置限制在可移动的范围内 */
	protected int dropPosition(int position) {
		// Clamps into mEditLockedItems to mMaxRange - 1; e.g. locked 2 and max 10 turn 0 into 2
		// and 15 into 9.
		return Math.max(mEditLockedItems, Math.min(position, mMaxRange - 1));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Taking the down event when it lands on a grabber keeps row click handlers from getting
		// it; while dragging, every later event goes to onTouchEvent.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag(ev))
			return true;
		return mDragView != null || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// When no child consumed the down, it arrives here directly, so the drag start is tried
		// again.
		if (mDragView == null && action == MotionEvent.ACTION_DOWN)
			startDrag(ev);
		if (mDragView == null)
			return super.onTouchEvent(ev);
		int y = (int) ev.getY();
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			// 拖到上下边缘时滚动列表
			int edge = getHeight() / 6;
			if (y < edge)
				smoothScrollBy(-edge / 2, 50);
			else if (y > getHeight() - edge)
				smoothScrollBy(edge / 2, 50);
			break;
		case MotionEvent.ACTION_UP:
			// The start position is kept before stopDrag resets it, and the listener is called
			// with the drag already ended.
			int from = mDragPos;
			int to = dropPosition(rowAt((int) ev.getX(), y));
			stopDrag();
			L.l("SharpListView drop from " + from + " to " + to);
			if (mDropListener != null)
				mDropListener.drop(from, to);
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		return true;
	}

	/** 按下点落在可见的拖动条上时开始拖动 */
	private boolean startDrag(MotionEvent ev) {
		int x = (int) ev.getX();
		int position = pointToPosition(x, (int) ev.getY());
		if (position == INVALID_POSITION || !canDrag(position))
			return false;
		View row = getChildAt(position - getFirstVisiblePosition());
		View grabber = row == null ? null : row.findViewById(grabberId());
		if (grabber == null)
			return false;
		int left = row.getLeft();
		// Walks from the grabber up to the row, adding each left offset to get the grabber's x in
		// list coordinates; any hidden view on the way cancels the drag.
		for (View v = grabber; v != row; v = (View) v.getParent()) {
			if (v.getVisibility() != View.VISIBLE)
				return false;
			left += v.getLeft();
		}
		if (x < left || x >= left + grabber.getWidth())
			return false;
		mDragPos = position;
		mDragView = row;
		mDragView.setAlpha(0.6f);
		return true;
	}

	private void stopDrag() {
		if (mDragView != null)
			mDragView.setAlpha(1f);
		mDragView = null;
		mDragPos = INVALID_POSITION;
	}

	/** 手指所在的行；落在行外时取纵向最近的行 */
	private int rowAt(int x, int y) {
		// A point outside every row, e.g. below the last, picks the first row whose bottom is
		// below y, or else the last visible row; an empty list gives INVALID_POSITION.
		int position = pointToPosition(x, y);
		int count = getChildCount();
		if (position != INVALID_POSITION || count == 0)
			return position;
		int first = getFirstVisiblePosition();
		for (int i = 0; i < count; i++) {
			if (y < getChildAt(i).getBottom())
				return first + i;
		}
		return first + count - 1;
	}
}
