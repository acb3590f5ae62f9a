/*
 * Shows an adapter's item views as one full-width column that scrolls under a drag and selects the
 * item under a tap. setAdapter and the data observer only set dataChanged and request layout;
 * onLayout then rebuilds the children from the adapter, stacks them top to bottom, records
 * contentHeight and re-clamps the scroll through the overridden scrollTo. A tap calls
 * setSelection, which only flags a pending selection, so the listener is told by a task that the
 * next layout pass posts, not during the touch itself.
 */
package org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;

/**
 * A strip that shows its adapter's item views in a column. Dragging scrolls it, and a tap on an
 * item selects that item; the listener hears of a selection once the next layout pass has run.
 */
public class VerticalGallery extends VerticalGalleryAdapterView<Adapter> {

	private Adapter adapter;
	private boolean dataChanged;
	/**
	 * -1 means nothing is selected. onLayout only reports a position that lies between zero and
	 * the child count, so an out-of-range value is ignored.
	 */
	private int selectedPosition = -1;
	/**
	 * Set by setSelection and cleared by the layout pass that posts the notice, so several
	 * selections before one layout give one callback, for the last position.
	 */
	private boolean selectionPending;
	/**
	 * Sum of the measured child heights at the last layout; scrollTo clamps against it.
	 */
	private int contentHeight;
	private float downY;
	private float lastY;
	/**
	 * Becomes true once the finger has gone past the touch slop from downY and stays true until
	 * the next down, so that gesture's up selects nothing.
	 */
	private boolean dragging;

	private final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
		}
	};

	public VerticalGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Unregistering first stops the old adapter's changes from rebuilding this view; calling
	 * onChanged directly makes the first layout build the new items.
	 */
	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		this.adapter = adapter;
		adapter.registerDataSetObserver(dataSetObserver);
		dataSetObserver.onChanged();
	}

	public void setSelection(int position) {
		selectedPosition = position;
		selectionPending = true;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (dataChanged && adapter != null) {
			dataChanged = false;
			// Old item views are handed back to the adapter to be reused.
			View[] old = new View[getChildCount()];
			for (int i = 0; i < old.length; i++) {
				old[i] = getChildAt(i);
			}
			removeAllViewsInLayout();
			for (int i = 0; i < adapter.getCount(); i++) {
				// Old child i is offered back for position i. With 3 old children and 5 items,
				// positions 3 and 4 get null and are built fresh.
				View child = adapter.getView(i, i < old.length ? old[i] : null, this);
				addViewInLayout(child, i, generateDefaultLayoutParams(), true);
			}
		}
		int width = r - l;
		int top = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Exact width with unspecified height lets each item take its own height, and the
			// items are stacked without gaps.
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			child.layout(0, top, width, top + child.getMeasuredHeight());
			top += child.getMeasuredHeight();
		}
		contentHeight = top;
		// Passes the current scroll through scrollTo so it is clamped again to the new content
		// height, for example after the list has shrunk.
		scrollBy(0, 0);
		if (selectionPending && selectedPosition >= 0 && selectedPosition < getChildCount()) {
			selectionPending = false;
			final int position = selectedPosition;
			// Posting defers the listener until this layout pass has finished; a test sees the
			// selected piece only after the looper runs.
			post(new Runnable() {
				public void run() {
					fireItemSelected(getChildAt(position), position, adapter.getItemId(position));
				}
			});
		}
	}

	/**
	 * Keeps the scroll between the top of the first item and the bottom of the last.
	 */
	@Override
	public void scrollTo(int x, int y) {
		// With contentHeight 900 and height 300, y is held in 0..600. When the content is shorter
		// than the view, the upper bound is negative and max pins the scroll at 0.
		super.scrollTo(0, Math.max(0, Math.min(y, contentHeight - getHeight())));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = y;
			lastY = y;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				dragging = true;
			}
			if (dragging) {
				// The finger moving up scrolls the content down: lastY 300 and y 250 give
				// scrollBy(0, 50). The first move past the slop scrolls the whole distance from
				// downY, because lastY still equals downY at that point.
				scrollBy(0, (int) (lastY - y));
				lastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					// Adds the scroll to turn the touch y into a content coordinate, which is what
					// the child bounds use.
					int itemY = (int) y + getScrollY();
					if (itemY >= child.getTop() && itemY < child.getBottom()) {
						setSelection(i);
					}
				}
			}
			break;
		default:
			break;
		}
		// Claiming every event keeps the move and up events of the gesture coming to this view.
		return true;
	}
}
