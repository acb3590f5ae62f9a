/*
 * Plain data holder for one album record: domain, picture URL, id, count, name, maximum picture
 * number, update time and title. Each field has a matching getter and setter and no validation.
 * _id and _count are boxed Integer, so they stay null until set, while maxPicNum is a primitive
 * int that starts at 0.
 */
package org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.entity;

public class Album {
	private String albumDomain;
	private String picUrl;
	private Integer _id;
	private Integer _count;
	private String albumName;
	private int maxPicNum;
	/**
	 * The update time is kept as the raw string it was set with, with no date parsing here.
	 */
	private String updateTime;
	private String albumTitle;
	
	public String getAlbumDomain() {
		return albumDomain;
	}
	public void setAlbumDomain(String albumDomain) {
		this.albumDomain = albumDomain;
	}
	public String getPicUrl() {
		return picUrl;
	}
	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}
	public Integer get_id() {
		return _id;
	}
	public void set_id(Integer _id) {
		this._id = _id;
	}
	public Integer get_count() {
		return _count;
	}
	public void set_count(Integer _count) {
		this._count = _count;
	}
	public String getAlbumName() {
		return albumName;
	}
	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}
	public int getMaxPicNum() {
		return maxPicNum;
	}
	public void setMaxPicNum(int maxPicNum) {
		this.maxPicNum = maxPicNum;
	}
	public String getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	public String getAlbumTitle() {
		return albumTitle;
	}
	public void setAlbumTitle(String albumTitle) {
		this.albumTitle = albumTitle;
	}
	
	
}
