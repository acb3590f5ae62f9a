package org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.entity;

import android.content.Context;
import android.widget.RelativeLayout;

import java.util.HashMap;

/**
 * One irregular piece of the jigsaw mode: holds its tiles by cell key, its bounding box in board
 * pixels and the state of a drag.
 */
public class PhitBlockView extends RelativeLayout {

	private HashMap<Integer, TinyBlockImageView> subTinyBlocksHM = new HashMap<Integer, TinyBlockImageView>();

	/**
	 * The minimums start above and the maximums below any margin, so the first tile sets them.
	 */
	private int minX = Integer.MAX_VALUE;
	private int minY = Integer.MAX_VALUE;
	private int maxX = Integer.MIN_VALUE;
	private int maxY = Integer.MIN_VALUE;

	/**
	 * True while the piece is placed on the board.
	 */
	private boolean inDetail = false;

	private boolean canBeMoved = false;

	/**
	 * Margins at the start of a drag, and the raw finger point then.
	 */
	public int picX;
	public int picY;
	public float movingOldX;
	public float movingOldY;

	public PhitBlockView(Context context) {
		super(context);
	}

	public HashMap<Integer, TinyBlockImageView> getSubTinyBlocksHM() {
		return subTinyBlocksHM;
	}

	public int getMinX() {
		return minX;
	}

	public void setMinX(int minX) {
		this.minX = minX;
	}

	public int getMinY() {
		return minY;
	}

	public void setMinY(int minY) {
		this.minY = minY;
	}

	public int getMaxX() {
		return maxX;
	}

	public void setMaxX(int maxX) {
		this.maxX = maxX;
	}

	public int getMaxY() {
		return maxY;
	}

	public void setMaxY(int maxY) {
		this.maxY = maxY;
	}

	public boolean isInDetail() {
		return inDetail;
	}

	public void setInDetail(boolean inDetail) {
		this.inDetail = inDetail;
	}

	public boolean isCanBeMoved() {
		return canBeMoved;
	}

	public void setCanBeMoved(boolean canBeMoved) {
		this.canBeMoved = canBeMoved;
	}
}
