/*
 * Adapts the sortable list for the bookshelf. The grabber is R.id.main_grabber, and any row may
 * start a drag while DocIn.FILE_EDIT_MODE is on. The drop position counts header views and is only
 * capped at the top end, never raised.
 */
package com.welrirel.library;

import android.content.Context;
import android.util.AttributeSet;

import com.pelvetor.library.DocIn;
import com.pelvetor.mobile.R;

/**
 * 书架的可拖动排序列表：编辑模式下按住 R.id.main_grabber 拖动；位置为列表位置 (含表头)
 */
public class SharpListView4Main extends SharpListView {

	public interface DropListener extends SharpListView.DropListener {
	}

	public SharpListView4Main(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SharpListView4Main(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected int grabberId() {
		return R.id.main_grabber;
	}

	@Override
	protected boolean canDrag(int position) {
		return DocIn.FILE_EDIT_MODE;
	}

	@Override
	protected int dropPosition(int position) {
		// E.g. one header and mMaxRange 5 cap the drop at position 5.
		return Math.min(position, getHeaderViewsCount() + mMaxRange - 1);
	}
}
