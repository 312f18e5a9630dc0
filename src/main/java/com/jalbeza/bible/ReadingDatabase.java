/*
 * Keeps reading history and bookmarks in a version-1 SQLite database opened with the application
 * context. Writes use insert or replace on each table's primary key. Reads go through query, which
 * maps every row to a five-element place, so both lists share one shape with ChapterListActivity.
 * Callers open it in try-with-resources and close it after each use.
 */
package com.jalbeza.bible;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own records in "reading.db": the chapters read (history) and the bookmarked verses.
 * Rows are read as places {book, chapter, verse, bibleCode, text}, newest first.
 */
public class ReadingDatabase extends SQLiteOpenHelper {

    public ReadingDatabase(Context context) {
        // The application context keeps the helper from holding on to an activity.
        super(context.getApplicationContext(), "reading.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A chapter is one history row whatever bible it was read in, because the key leaves out
        // bible_code.
        db.execSQL("create table history (book integer, chapter integer, bible_code text, primary key (book, chapter))");
        db.execSQL("create table bookmarks (bible_code text, book integer, chapter integer, verse integer, text text, "
                + "primary key (bible_code, book, chapter, verse))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Keeps a chapter as read now; reading it again moves it to the top.
     */
    public void addHistory(int book, int chapter, String bibleCode) {
        // Replace deletes the old row and inserts a new one with a higher rowid, so ordering by
        // rowid descending lists the latest read first; bookmarking a verse again works the same
        // way.
        getWritableDatabase().execSQL("insert or replace into history (book, chapter, bible_code) values (?, ?, ?)",
                new Object[]{book, chapter, bibleCode});
    }

    public void addBookmark(String bibleCode, int book, int chapter, int verse, String text) {
        getWritableDatabase().execSQL("insert or replace into bookmarks (bible_code, book, chapter, verse, text) values (?, ?, ?, ?, ?)",
                new Object[]{bibleCode, book, chapter, verse, text});
    }

    public List<Object[]> getHistory() {
        // The constant 0 and null fill the verse and text slots, so history rows have the place
        // shape.
        return query("select book, chapter, 0, bible_code, null from history order by rowid desc");
    }

    public List<Object[]> getBookmarks() {
        return query("select book, chapter, verse, bible_code, text from bookmarks order by rowid desc");
    }

    List<Object[]> query(String sql) {
        List<Object[]> places = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                // getString gives null for a null column, which is how history rows get their null
                // text.
                places.add(new Object[]{cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4)});
            }
        }
        return places;
    }
}
