package com.zalnotia.savewebpage.db;

// contains saved pageFile name, content and mime type
public class PageFile {
    private String fileName;
    /**
     * The getter and setter pass this array itself, not a copy, so a caller's later changes show
     * here.
     */
    private byte[] content;
    private String mimeType;
    public String getFileName() {
        return this.fileName;
    }
    public byte[] getContent() {
        return this.content;
    }
    public String getMimeType() {
        return this.mimeType;
    }
    public void setFileName (String fileName) {
        this.fileName = fileName;
    }
    public void setContent(byte[] content) {
        this.content = content;
    }
    public void setMimeType(String type) {
        this.mimeType = type;
    }
}
