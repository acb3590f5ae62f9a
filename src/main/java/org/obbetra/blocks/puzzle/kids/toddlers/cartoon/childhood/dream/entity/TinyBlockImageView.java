/*
 * ImageView that also carries per-piece state: two flags, hasBeenUsed and hasBeenPlaced, both
 * starting false, plus two ints, oldI and oldJ, that start at 0. The accessors store and return
 * these values without checks.
 */
package org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.entity;

import android.content.Context;
import android.widget.ImageView;

public class TinyBlockImageView extends ImageView {
	
	private boolean hasBeenUsed = false;
	
	private boolean hasBeenPlaced = false;
	
	private int oldI;
	
	private int oldJ;

	/**
	 * Only the Context constructor exists, so instances are built in code rather than inflated
	 * from layout XML.
	 */
	public TinyBlockImageView(Context context) {
		super(context);
	}

	public boolean isHasBeenUsed() {
		return hasBeenUsed;
	}

	public void setHasBeenUsed(boolean hasBeenUsed) {
		this.hasBeenUsed = hasBeenUsed;
	}

	public boolean isHasBeenPlaced() {
		return hasBeenPlaced;
	}

	public void setHasBeenPlaced(boolean hasBeenPlaced) {
		this.hasBeenPlaced = hasBeenPlaced;
	}

	public int getOldI() {
		return oldI;
	}

	public void setOldI(int oldI) {
		this.oldI = oldI;
	}

	public int getOldJ() {
		return oldJ;
	}

	public void setOldJ(int oldJ) {
		this.oldJ = oldJ;
	}
	
	
	
}
