package org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Base of a view whose items come from an Adapter and of which one item can be selected.
 */
public abstract class VerticalGalleryAdapterView<T extends Adapter> extends ViewGroup {

	/**
	 * Told when an item of the view has been selected.
	 */
	public interface OnItemSelectedListener {
		void onItemSelected(VerticalGalleryAdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(VerticalGalleryAdapterView<?> parent);
	}

	private OnItemSelectedListener onItemSelectedListener;

	public VerticalGalleryAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		onItemSelectedListener = listener;
	}

	/**
	 * Tells the listener that the item at this position, shown by this view, is selected.
	 */
	protected void fireItemSelected(View view, int position, long id) {
		if (onItemSelectedListener != null) {
			onItemSelectedListener.onItemSelected(this, view, position, id);
		}
	}
}
