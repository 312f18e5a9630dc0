/*
 * Reads the asset config into static tables keyed by bible code: bibleMap holds the BookItems,
 * languageMap the group name and configMap each bible's raw JSON. Book and chapter data come from
 * each bible's SQLite file. initBibleConfig must run before any lookup, because it fills the
 * tables and records the application context openDatabase needs; until then lookups return null or
 * empty. Book rows are read once per bible into bookCache and kept until the next init. The column
 * getters, getNextChapter and the name lookups all go through getBooks.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.bible.BuildConfig;
import com.jalbeza.dto.BookItem;
import com.jalbeza.util.Util;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The bibles of the config file BuildConfig.CONFIG_FILE and the book data of their databases,
 * which are SQLite files named dbName + ".db" in getLocalFilePath.
 */
public class AudioLink {
    /**
     * Filled by initBilling, which clears it first, so a repeated call replaces rather than
     * appends.
     */
    public static List<Map<String, String>> billingList = new ArrayList<>();
    /** one group per language, holding the bibles of bibleList at the same index */
    public static List<BookItem> languageList = new ArrayList<>();
    public static List<List<BookItem>> bibleList = new ArrayList<>();
    /**
     * Keyed by bible code; when two bibles share a code, the later one in the config replaces the
     * earlier one.
     */
    public static Map<String, BookItem> bibleMap = new HashMap<>();
    private static final Map<String, String> languageMap = new HashMap<>();
    private static final Map<String, JSONObject> configMap = new HashMap<>();
    /**
     * The rows of each bible's books table, filled lazily by getBooks.
     */
    private static final Map<String, List<Object[]>> bookCache = new HashMap<>();
    private static Context appContext;

    /**
     * Never returns null: a missing or unparsable asset gives an empty object, so the opt lookups
     * of callers simply find nothing.
     */
    static JSONObject readConfig(Context context) {
        byte[] bytes = Util.readFileFromAssets(context, BuildConfig.CONFIG_FILE);
        JSONObject config = bytes == null ? null : JSONValue.optParseJSONObject(bytes);
        return config == null ? new JSONObject() : config;
    }

    /**
     * Products offered by the purchase dialog: title, product_id and product_type of each entry of
     * the config's "billing" array.
     */
    public static void initBilling(Context context) {
        billingList.clear();
        JSONArray array = readConfig(context).optJSONArray("billing");
        // The null check in the loop condition leaves billingList empty when the config has no
        // "billing" array.
        for (int i = 0; array != null && i < array.size(); i++) {
            JSONObject obj = array.optJSONObject(i);
            Map<String, String> product = new HashMap<>();
            product.put("title", obj.optString("title"));
            product.put("product_id", obj.optString("product_id"));
            product.put("product_type", obj.optString("product_type"));
            billingList.add(product);
        }
    }

    /**
     * Loads the languages and bibles, copies the bundled databases that are not yet in
     * getLocalFilePath, and on a first start makes the "default" bible the first one.
     */
    public static void initBibleConfig(Context context) {
        // Keeps the application context rather than the caller's, so that openDatabase can build
        // paths later without the caller passing one.
        appContext = context.getApplicationContext();
        // Every table is cleared so a repeated call, as from crawlBibleVerion, does not duplicate
        // entries. Clearing bookCache makes a replaced database be read again.
        languageList.clear();
        bibleList.clear();
        bibleMap.clear();
        languageMap.clear();
        configMap.clear();
        bookCache.clear();
        String defaultCode = null;
        JSONArray languages = readConfig(context).optJSONArray("languages");
        for (int i = 0; languages != null && i < languages.size(); i++) {
            JSONObject language = languages.optJSONObject(i);
            BookItem group = new BookItem();
            group.setName(language.optString("name"));
            group.setExpanded(language.optInt("expanded") == 1);
            List<BookItem> bibles = new ArrayList<>();
            JSONArray array = language.optJSONArray("bibles");
            for (int j = 0; array != null && j < array.size(); j++) {
                JSONObject obj = array.optJSONObject(j);
                BookItem bible = new BookItem();
                // Only bible items get item type 1; the language groups keep whatever BookItem
                // starts with, which tells the two kinds apart.
                bible.setItemType(1);
                bible.setBibleCode(obj.optString("code"));
                bible.setName(obj.optString("name"));
                bible.setFullName(obj.optString("full_name"));
                bible.setDbName(obj.optString("db"));
                bible.setDownload(obj.optInt("download"));
                bible.setStartBookId(obj.optInt("start_book"));
                bible.setChapters(obj.optInt("chapters"));
                bible.setIsRTL(obj.optInt("rtl"));
                bible.setLocale(obj.getAsString("locale"));
                bible.setAudioUrl(obj.getAsString("audio_url"));
                bible.setAudioArray(obj.optJSONArray("audio"));
                bible.setOtherArray(obj.optJSONArray("other"));
                bibles.add(bible);
                bibleMap.put(bible.getBibleCode(), bible);
                languageMap.put(bible.getBibleCode(), group.getName());
                configMap.put(bible.getBibleCode(), obj);
                // A bible with download 0 ships in the assets and is copied out now; others come
                // through AudioPlayService's downloadDatabase action.
                if (bible.getDownload() == 0) {
                    copyBundledDatabase(context, bible.getDbName());
                }
                // The first bible seen becomes the default unless a later one has "default": 1.
                // When several have it, the last of them wins.
                if (defaultCode == null || obj.optInt("default") == 1) {
                    defaultCode = bible.getBibleCode();
                }
            }
            // For a group, the chapters field holds the number of its bibles.
            group.setChapters(bibles.size());
            languageList.add(group);
            bibleList.add(bibles);
        }
        SharedPreferences sp = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        // Written only when nothing is stored yet, so a bible chosen earlier is never overwritten
        // by the config's default.
        if (sp.getString("first_bible_code", null) == null && defaultCode != null) {
            sp.edit().putString("first_bible_code", defaultCode).apply();
        }
    }

    static void copyBundledDatabase(Context context, String dbName) {
        File file = new File(getLocalFilePath(context), dbName + ".db");
        // An existing copy is never overwritten, so each database is copied from the assets at
        // most once.
        if (file.exists()) {
            return;
        }
        try (InputStream in = context.getAssets().open(dbName + ".db");
             FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KB chunks until read reports no more bytes.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (Throwable e) {
            Log.e("bibleapp", "copy " + dbName, e);
            // The partial file is removed so the next init tries the copy again instead of keeping
            // a truncated database.
            file.delete();
        }
    }

    /**
     * Reloads the bible list and tells BibleVersionActivity through the
     * "com.jalbeza.bible.version" broadcast.
     */
    public static void crawlBibleVerion(Context context) {
        // The tables are rebuilt before the broadcast, so receivers read the new list.
        initBibleConfig(context);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.jalbeza.bible.version"));
    }

    /**
     * Bible databases and downloaded audio files live here; the folder is made when missing.
     */
    public static String getLocalFilePath(Context context) {
        File dir = new File(context.getFilesDir(), BuildConfig.LOCAL_STORAGE_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * The bible's database opened read-only, or null when the bible or its file is unknown.
     */
    public static SQLiteDatabase openDatabase(String bibleCode) {
        BookItem bible = bibleCode == null ? null : bibleMap.get(bibleCode);
        if (bible == null || appContext == null) {
            return null;
        }
        File file = new File(getLocalFilePath(appContext), bible.getDbName() + ".db");
        if (!file.exists()) {
            return null;
        }
        // Opening can throw for a file that is not a readable database; getBooks catches that.
        return SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * Each book as {id, name, abbr, chapters}, in the database's order; empty when unreadable.
     */
    static synchronized List<Object[]> getBooks(String bibleCode) {
        // A cache hit returns the same list object every time, so callers share it and must not
        // change it.
        List<Object[]> books = bookCache.get(bibleCode);
        if (books != null) {
            return books;
        }
        books = new ArrayList<>();
        try (SQLiteDatabase db = openDatabase(bibleCode)) {
            if (db != null) {
                try (Cursor cursor = db.rawQuery("select id, name, abbr, chapters from books order by id", null)) {
                    while (cursor.moveToNext()) {
                        books.add(new Object[]{cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3)});
                    }
                }
                // Only a bible whose database opened is cached. A missing file is looked up again
                // on each call, so a database downloaded later is picked up.
                bookCache.put(bibleCode, books);
            }
        } catch (Throwable e) {
            // On failure the rows read so far are returned and nothing is cached.
            Log.e("bibleapp", "books of " + bibleCode, e);
        }
        return books;
    }

    public static String getLanguage(String bibleCode) {
        return bibleCode == null ? null : languageMap.get(bibleCode);
    }

    public static String[] getBookNameArray(String bibleCode) {
        return getStringColumn(bibleCode, 1);
    }

    public static String[] getBookNameAbbrArray(String bibleCode) {
        return getStringColumn(bibleCode, 2);
    }

    /**
     * column indexes {id, name, abbr, chapters}; the result is null rather than an empty array
     * when the bible has no books.
     */
    static String[] getStringColumn(String bibleCode, int column) {
        List<Object[]> books = getBooks(bibleCode);
        if (books.isEmpty()) {
            return null;
        }
        String[] values = new String[books.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = (String) books.get(i)[column];
        }
        return values;
    }

    public static int[] getChapterCountArray(String bibleCode) {
        return getIntColumn(bibleCode, 3);
    }

    /**
     * The chapter after book / chapter as {book, chapter}, the next book's first after a book's
     * last; null after the last chapter of the last book, or when the bible or book is unknown.
     */
    public static int[] getNextChapter(String bibleCode, int bookId, int chapterId) {
        int[] counts = getChapterCountArray(bibleCode);
        if (counts == null || bookId < 1 || bookId > counts.length) {
            return null;
        }
        // With chapter counts {50, 40}: book 1, chapter 3 gives {1, 4}; book 1, chapter 50 gives
        // {2, 1}; book 2, chapter 40 gives null. A chapter past a book's count also moves to the
        // next book.
        if (chapterId < counts[bookId - 1]) {
            return new int[]{bookId, chapterId + 1};
        }
        return bookId < counts.length ? new int[]{bookId + 1, 1} : null;
    }

    public static int[] getBookNumberArray(String bibleCode) {
        return getIntColumn(bibleCode, 0);
    }

    static int[] getIntColumn(String bibleCode, int column) {
        List<Object[]> books = getBooks(bibleCode);
        if (books.isEmpty()) {
            return null;
        }
        int[] values = new int[books.size()];
        for (int i = 0; i < values.length; i++) {
            // Unboxes the Integer that getBooks stored, so this is only called with the int
            // columns 0 and 3.
            values[i] = (int) books.get(i)[column];
        }
        return values;
    }

    public static String getBookNameByBookId(String bibleCode, int bookId) {
        return getBookField(bibleCode, bookId, 1);
    }

    public static String getBookNameAbbrByBookId(String bibleCode, int bookId) {
        return getBookField(bibleCode, bookId, 2);
    }

    static String getBookField(String bibleCode, int bookId, int column) {
        // Matches the id column rather than the position, so any ids the table uses work; an
        // unknown id gives null.
        for (Object[] book : getBooks(bibleCode)) {
            if ((int) book[0] == bookId) {
                return (String) book[column];
            }
        }
        return null;
    }

    /**
     * 0 for a whole bible, 1 for the old testament only, 2 for the new testament only, and 3 when
     * there is no such bible, so that it adds no group to the catalog.
     */
    public static int getTestament(String bibleCode) {
        JSONObject obj = bibleCode == null ? null : configMap.get(bibleCode);
        return obj == null ? 3 : obj.optInt("testament");
    }

    public static String getOldTestament(String bibleCode) {
        return getConfigString(bibleCode, "old_testament");
    }

    public static String getNewTestament(String bibleCode) {
        return getConfigString(bibleCode, "new_testament");
    }

    public static String getDeuterocanonical(String bibleCode) {
        return getConfigString(bibleCode, "deuterocanonical");
    }

    static String getConfigString(String bibleCode, String key) {
        JSONObject obj = bibleCode == null ? null : configMap.get(bibleCode);
        return obj == null ? null : obj.getAsString(key);
    }
}
