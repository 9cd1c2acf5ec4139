/*
 * Holds one row of the bookmarks table as plain fields with getters and setters and no logic of
 * its own. PageDatabase fills it from a cursor in queryBookmarks, listFoldersExcept and
 * getBookmark, and reads every field except id back out in insertBookmark and updateBookmark.
 */
package com.zalnotia.savewebpage.db;

public class Bookmark {
	/**
	 * Row _id, which the database assigns; it stays 0 when getBookmark finds no matching row.
	 */
	private long id;
	private long created;
	private long updated;
	private long viewed;
	private int viewCount;
	private String title;
	private String url;
	private float orderNum;
	private long folderNum;
	/**
	 * Stored in is_folder, where the queries treat 1 as a folder and 0 as a plain entry.
	 */
	private int isFolder;
	public long getCreated() {
		return created;
	}
	public void setOrderNum(float orderNum) {
		this.orderNum = orderNum;
	}
	public void setIsFolder(int isFolder) {
		this.isFolder = isFolder;
	}
	public void setCreated(long created) {
		this.created = created;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public long getFolderNum() {
		return folderNum;
	}
	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}
	public void setFolderNum(long folderNum) {
		this.folderNum = folderNum;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public int getIsFolder() {
		return isFolder;
	}
	public void setUpdated(long updated) {
		this.updated = updated;
	}
	public float getOrderNum() {
		return orderNum;
	}
	public void setViewed(long viewed) {
		this.viewed = viewed;
	}
	public String getTitle() {
		return title;
	}
	public long getUpdated() {
		return updated;
	}
	public String getUrl() {
		return url;
	}
	public int getViewCount() {
		return viewCount;
	}
	public long getViewed() {
		return viewed;
	}
}
