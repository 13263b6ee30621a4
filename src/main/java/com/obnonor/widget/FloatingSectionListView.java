/*
 * Draws a copy of the header for the first visible row's section on top of the list, after the
 * rows are drawn. The header view is requested from the adapter only when the section changes and
 * is kept in mHeader. Each draw measures it to the list's width; when the second visible row is
 * the next section's header, the copy is shifted up by their overlap.
 */
package com.obnonor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * A SectionListView whose top section's header stays pinned above its rows while they scroll,
 * pushed up by the next header.
 */
public class FloatingSectionListView extends SectionListView {
	private View mHeader;
	/**
	 * -1 matches no section, forcing a new header view on the first draw.
	 */
	private int mHeaderSection = -1;

	public FloatingSectionListView(Context context) {
		super(context);
	}

	public FloatingSectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!(getAdapter() instanceof SectionListAdapter) || getChildCount() == 0) return;
		SectionListAdapter adapter = (SectionListAdapter) getAdapter();
		int first = getFirstVisiblePosition();
		int section = adapter.locate(first)[0];
		if (section != mHeaderSection || mHeader == null) {
			// convertView is null, so the adapter builds a fresh view that is never attached to
			// the list and is laid out by hand below.
			mHeader = adapter.getSectionView(section, null, this);
			mHeaderSection = section;
		}
		mHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeader.layout(0, 0, getWidth(), mHeader.getMeasuredHeight());
		int offset = 0;
		if (getChildCount() > 1 && adapter.locate(first + 1)[1] < 0) {
			// Example: a header 40 high with the next header's top at 25 gives offset -15; a top
			// at 60 gives min(0, 20) = 0.
			offset = Math.min(0, getChildAt(1).getTop() - mHeader.getMeasuredHeight());
		}
		canvas.save();
		canvas.translate(0, offset);
		mHeader.draw(canvas);
		canvas.restore();
	}
}
