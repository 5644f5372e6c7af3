/*
 * Adds a pull-to-refresh header to the bookshelf's sortable list. A negative top padding equal to
 * the header's height keeps it hidden, and a downward drag from the first row reveals it in step
 * with the pull. The touch handler drives a four-state machine, and setState applies each state to
 * the arrow, spinner, text and padding. A release past the header height runs the listener, and
 * the caller must later call onRefreshComplete to hide the header again.
 */
package com.welrirel.library;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvetor.library.DocIn;
import com.pelvetor.mobile.R;

import java.util.Date;

/**
 * 书架列表：表头 (R.layout.head) 下拉刷新
 */
public class CustomListView extends SharpListView4Main {

	/**
	 * States: RELEASE_TO_REFRESH when pulled further than headHeight, PULL_TO_REFRESH when pulled
	 * less, REFRESHING with the header fully shown and pull touches ignored, DONE with the header
	 * hidden.
	 */
	private static final int RELEASE_TO_REFRESH = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int DONE = 3;

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;

	/** 表头隐藏时的高度，及松开即刷新所需的下拉距离 */
	private int headHeight;

	private int state = DONE;
	/**
	 * True once the gesture started at, or reached, the list top; startY is the touch Y at that
	 * moment, and pull distances are measured from it.
	 */
	private boolean isRecorded = false;
	private int startY;

	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		headView = LayoutInflater.from(context).inflate(R.layout.head, this, false);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);

		ViewGroup.LayoutParams p = headView.getLayoutParams();
		// Measures the header before layout, using a fixed layout height exactly and otherwise
		// leaving the height unspecified. If the result is still zero, 60dp is used, for example
		// 120 px at density 2.
		int heightSpec = p != null && p.height > 0 ? MeasureSpec.makeMeasureSpec(p.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightSpec);
		headHeight = headView.getMeasuredHeight();
		if (headHeight <= 0)
			headHeight = (int) (60 * getResources().getDisplayMetrics().density);
		L.l("CustomListView head height: " + headHeight);

		// Added as a header that carries no data and is not selectable, so it takes list position
		// 0 ahead of the books.
		addHeaderView(headView, null, false);
		setState(DONE, 0);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	/** 表头进入刷新中状态 (不调用监听者) */
	public void onRefresh() {
		setState(REFRESHING, 0);
	}

	/** 刷新完成，隐藏表头 */
	public void onRefreshComplete() {
		setState(DONE, 0);
		lastUpdatedTextView.setText("最近更新:" + DateFormat.format("yyyy-MM-dd kk:mm", new Date()));
	}

	private void setState(int newState, int pull) {
		state = newState;
		progressBar.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		arrowImageView.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		arrowImageView.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
		tipsTextView.setText(state == RELEASE_TO_REFRESH ? R.string.pull_to_refresh_release_label
				: state == REFRESHING ? R.string.pull_to_refresh_refreshing_label : R.string.pull_to_refresh_pull_label);
		// Top padding per state: DONE hides the header at -headHeight, REFRESHING shows it fully
		// at 0, and pulling gives pull - headHeight; e.g. headHeight 120 and pull 50 gives -70,
		// leaving 50 px visible.
		int top = state == DONE ? -headHeight : state == REFRESHING ? 0 : pull - headHeight;
		headView.setPadding(headView.getPaddingLeft(), top, headView.getPaddingRight(), headView.getPaddingBottom());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Pull handling is off in edit mode, where drags sort rows instead, and while refreshing;
		// the event still reaches the list for scrolling.
		if (!DocIn.FILE_EDIT_MODE && state != REFRESHING) {
			int action = ev.getActionMasked();
			// Computed from the previous startY before the switch; on ACTION_DOWN it is not used.
			int pull = (int) ev.getY() - startY;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				isRecorded = getFirstVisiblePosition() == 0;
				startY = (int) ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// A gesture that began mid-list starts counting the pull only once the list is
				// scrolled to its top, from that touch point.
				if (!isRecorded && getFirstVisiblePosition() == 0) {
					isRecorded = true;
					startY = (int) ev.getY();
					pull = 0;
				}
				if (isRecorded && pull > 0)
					setState(pull > headHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH, pull);
				else if (state != DONE)
					setState(DONE, 0);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Only a lift, never a cancel, past headHeight refreshes: onRefresh sets
				// REFRESHING, then the listener runs; e.g. headHeight 120 refreshes at pull 130
				// and snaps back at pull 100.
				if (isRecorded && action == MotionEvent.ACTION_UP && pull > headHeight) {
					onRefresh();
					if (refreshListener != null)
						refreshListener.onRefresh();
				} else if (state != DONE) {
					setState(DONE, 0);
				}
				isRecorded = false;
				break;
			}
		}
		return super.onTouchEvent(ev);
	}
}
