package com.zalnotia.savewebpage.db;

/**
 * Holds either a saved page or a folder; the list adapter treats itemType 0 as a page and any
 * other value as a folder. For pages, pageType 0 is labelled page, 1 image and anything else
 * capture.
 */
public class PageItem {
    private long id;
    private String url;
    private String title;
    /**
     * Encoded image bytes. The getter and setter pass this array itself, not a copy, and null
     * means no thumbnail is drawn.
     */
    private byte[] thumbnail;
    private int pageType;
    private int itemType;
    private int viewCount;
    private long savedTime;
    private long lastUpdated;
    private long dataSize;
    private long viewed;
    private String localPath;
    /**
     * Manual ordering uses this float, so a moved row can take the exact midpoint between two
     * neighbours.
     */
    private float sortKey;
    private long folderNum;

    // get id
    public long getItemId() {
        return this.id;
    }
    // get url
    public String getUrl() {
        return this.url;
    }
    // get title
    public String getTitle() {
        return this.title;
    }
    // get thumbnail
    public byte[] getThumbnail() {
        return this.thumbnail;
    }
    // get page type
    public int getPageType() {
        return this.pageType;
    }
    // get item type
    public int getItemType() {
        return this.itemType;
    }
    // get saved time
    public long getSavedTime() {
        return this.savedTime;
    }
    // get last viewed time
    public long getViewed() {
        return this.viewed;
    }
    public String getLocalPath() {
        return this.localPath;
    }
    public float getSortKey() {
        return this.sortKey;
    }
    public long getFolderNum() { return this.folderNum; }
    public int getViewCount() {
        return this.viewCount;
    }
    public long getLastUpdated() {
        return this.lastUpdated;
    }
    public long getDataSize() { return this.dataSize; }


    // set savedTime
    public void setSavedTime (long savedTime) {
        this.savedTime = savedTime;
    }
    // set id
    public void setItemId (long id) {
        this.id = id;
    }
    // set url
    public void setUrl (String url) {
        this.url = url;
    }
    // set title
    public void setTitle (String title) {
        this.title = title;
    }
    // set thumbnail
    public void setThumbnail (byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }
    // set page type
    public void setPageType (int type) {
        this.pageType = type;
    }
    // set item type
    public void setItemType (int type) {
        this.itemType = type;
    }
    // set last viewed time
    public void setViewed (long time) {
        this.viewed = time;
    }
    public void setLocalPath (String path) {
        this.localPath = path;
    }
    public void setSortKey (float order) {
        this.sortKey = order;
    }
    public void setViewCount (int count) {
        this.viewCount = count;
    }
    public void setFolderNum (long folderNum) {
        this.folderNum = folderNum;
    }
    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
    public void setDataSize (long size) {
        this.dataSize = size;
    }
}
