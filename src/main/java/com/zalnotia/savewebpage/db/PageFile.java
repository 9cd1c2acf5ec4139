/*
 * Holds no logic and validates nothing: each field is set and read through its own plain accessor,
 * so any field stays null until it is set.
 */
package com.zalnotia.savewebpage.db;

// contains saved pageFile name, page content (web archive text) and image content
public class PageFile {
    private String fileName;
    private byte[] imageContent;
    private String pageContent;
    public String getFileName() {
        return this.fileName;
    }
    public byte[] getImageContent() {
        return this.imageContent;
    }
    public String getPageContent() {
        return this.pageContent;
    }
    public void setFileName (String fileName) {
        this.fileName = fileName;
    }
    public void setImageContent(byte[] imageContent) {
        this.imageContent = imageContent;
    }
    public void setPageContent(String pageContent) {
        this.pageContent = pageContent;
    }
}
