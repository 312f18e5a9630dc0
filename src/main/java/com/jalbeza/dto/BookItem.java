/*
 * A plain mutable holder whose fields are read and written only through its getters and setters.
 * Which fields matter depends on the item type, and expanded holds whether the row is open. The
 * copy constructor carries over only the fields that every row uses, so it suits rows other than
 * bibles.
 */
package com.jalbeza.dto;

import net.minidev.json.JSONArray;

/**
 * One row of a catalog: a testament group, a book (item type 0), a bible (1) or a book's chapter
 * grid (2). Bibles carry the fields of their entry in the config file.
 */
public class BookItem {
    private int id;
    private String name;
    private int chapters;
    private int itemType;
    private boolean expanded;
    /**
     * An int, not a boolean; the values it takes are set by the callers.
     */
    private int isRTL;
    private String bibleCode;
    private String fullName;
    private String dbName;
    private int download;
    private int startBookId;
    private String locale;
    private String audioUrl;
    /**
     * The setters keep the arrays they are given, so a JSONArray changed elsewhere also changes
     * here.
     */
    private JSONArray audioArray;
    private JSONArray otherArray;

    public BookItem() {
    }

    /**
     * Copies id, name, chapters, item type and isRTL. Expanded starts false, and the bible-only
     * fields stay null or 0.
     */
    public BookItem(BookItem item) {
        id = item.id;
        name = item.name;
        chapters = item.chapters;
        itemType = item.itemType;
        isRTL = item.isRTL;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getChapters() { return chapters; }
    public void setChapters(int chapters) { this.chapters = chapters; }
    public int getItemType() { return itemType; }
    public void setItemType(int itemType) { this.itemType = itemType; }
    public boolean isExpanded() { return expanded; }
    public void setExpanded(boolean expanded) { this.expanded = expanded; }
    public int getIsRTL() { return isRTL; }
    public void setIsRTL(int isRTL) { this.isRTL = isRTL; }
    public String getBibleCode() { return bibleCode; }
    public void setBibleCode(String bibleCode) { this.bibleCode = bibleCode; }
    public String getFullName() { return fullName; }
    public void setFullName(String fullName) { this.fullName = fullName; }
    public String getDbName() { return dbName; }
    public void setDbName(String dbName) { this.dbName = dbName; }
    public int getDownload() { return download; }
    public void setDownload(int download) { this.download = download; }
    public int getStartBookId() { return startBookId; }
    public void setStartBookId(int startBookId) { this.startBookId = startBookId; }
    public String getLocale() { return locale; }
    public void setLocale(String locale) { this.locale = locale; }
    public String getAudioUrl() { return audioUrl; }
    public void setAudioUrl(String audioUrl) { this.audioUrl = audioUrl; }
    public JSONArray getAudioArray() { return audioArray; }
    public void setAudioArray(JSONArray audioArray) { this.audioArray = audioArray; }
    public JSONArray getOtherArray() { return otherArray; }
    public void setOtherArray(JSONArray otherArray) { this.otherArray = otherArray; }
}
