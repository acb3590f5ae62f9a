/*
 * Serializable pair holding a JSON string and a total list count. No parsing or checks are done on
 * either value.
 */
package org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.entity;

import java.io.Serializable;

public class ListInfo implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps serialized instances readable as long as the field layout
	 * stays compatible.
	 */
	private static final long serialVersionUID = 8628420508446990176L;
	private String jsonString;
	private int totalListCount;
	
	public String getJsonString() {
		return jsonString;
	}
	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}
	public int getTotalListCount() {
		return totalListCount;
	}
	public void setTotalListCount(int totalListCount) {
		this.totalListCount = totalListCount;
	}
	
}
