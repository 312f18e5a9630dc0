/*
 * Drives the reading screen. It holds the current book and chapter in static fields shared with
 * the rest of the app, renders the chapter as an HTML page built from each bible's verses table,
 * and answers the page's script through the "bible" JavaScript interface. Navigation through
 * selectChapter, goNext and goPrevious updates the statics and preferences, then rebuilds the
 * page, toolbar and audio views through reloadVerse on the instance held by MainNewActivity.app.
 * Audio progress, saved notes and scroll requests reach the loaded page by running small scripts
 * on the web view, which address verses by the id bible code, underscore, verse number.
 */
package com.jalbeza.bible;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioUtil;
import com.jalbeza.audio.AudioView;
import com.jalbeza.dto.BookItem;
import com.jalbeza.forum.ForumActivity;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.setting.FontColorSettingActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the chapter at bookId / chapterId of the first bible, and of the second when one is set,
 * in the main screen's web view, with an AudioView per bible in audioLayout. The position is kept
 * in the "BIBLE" preferences, so the next start opens where the last left off.
 */
public class VerseManager {
    public static int bookId;
    public static int chapterId;
    /**
     * When positive, buildHtml writes a scroll to this verse into the next page and reloadVerse
     * then resets it to 0, so the scroll happens once.
     */
    public static int needScrollVerseId;
    public static String needScrollBibleCode;
    /**
     * -1 means no verse has been marked yet; processAudioProgress compares against these to skip
     * unchanged positions.
     */
    public static int lastAudioIndex = -1;
    public static int lastAudioSecondIndex = -1;

    private final MainNewActivity activity;

    public VerseManager(MainNewActivity activity) {
        this.activity = activity;
        SharedPreferences sp = activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        // Defaults to book 1, chapter 1 when no position was stored.
        bookId = sp.getInt("book_id", 1);
        chapterId = sp.getInt("chapter_id", 1);
        // The page's script calls onVerseClick and addNote through the "bible" object.
        WebView webView = activity.findViewById(R.id.verse_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // The interface is injected at the next page load, so it is registered before reloadVerse
        // loads the first page.
        webView.addJavascriptInterface(this, "bible");
        reloadVerse(activity);
    }

    /**
     * Shows the chapter and keeps it as the position read.
     */
    public static void selectChapter(Context context, int book, int chapter) {
        bookId = book;
        chapterId = chapter;
        // apply writes in the background; the statics already hold the new position for the reload
        // below.
        context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit()
                .putInt("book_id", book).putInt("chapter_id", chapter).apply();
        MainNewActivity main = MainNewActivity.app;
        // Without a main screen only the position is stored, and the constructor shows it when the
        // screen is created.
        if (main != null && main.getVerseManager() != null) {
            main.getVerseManager().reloadVerse(context);
        }
    }

    static String getFirstBibleCode(Context context) {
        return context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getString("first_bible_code", null);
    }

    /**
     * The next chapter, going on into the next book after a book's last chapter; nothing happens
     * at the last chapter of the last book.
     */
    public static void goNext(Context context) {
        // Chapter counts come from the first bible; a null answer leaves the position unchanged.
        int[] next = AudioLink.getNextChapter(getFirstBibleCode(context), bookId, chapterId);
        if (next != null) {
            selectChapter(context, next[0], next[1]);
        }
    }

    /**
     * The previous chapter, going back to the previous book's last chapter; nothing happens at the
     * first chapter of the first book.
     */
    public static void goPrevious(Context context) {
        int[] counts = AudioLink.getChapterCountArray(getFirstBibleCode(context));
        // Chapter counts per book, index 0 for book 1; a missing array or a bookId outside it
        // stops here.
        if (counts == null || bookId < 1 || bookId > counts.length) {
            return;
        }
        if (chapterId > 1) {
            selectChapter(context, bookId, chapterId - 1);
        } else if (bookId > 1) {
            // counts[bookId - 2] is the previous book's chapter count: at book 2, chapter 1 it
            // reads counts[0] and lands on the last chapter of book 1.
            selectChapter(context, bookId - 1, counts[bookId - 2]);
        }
    }

    /**
     * The verses of a chapter as {verse, text}, empty when the bible has none.
     */
    public static List<Object[]> readVerses(String bibleCode, int book, int chapter) {
        List<Object[]> verses = new ArrayList<>();
        // A null database yields the empty list; otherwise try-with-resources closes the database
        // after reading.
        try (SQLiteDatabase db = AudioLink.openDatabase(bibleCode)) {
            if (db != null) {
                try (Cursor cursor = db.rawQuery("select verse, text from verses where book = ? and chapter = ? order by verse",
                        new String[]{String.valueOf(book), String.valueOf(chapter)})) {
                    while (cursor.moveToNext()) {
                        verses.add(new Object[]{cursor.getInt(0), cursor.getString(1)});
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure is logged, and the verses read before it are returned.
            Log.e("bibleapp", "verses of " + bibleCode, e);
        }
        return verses;
    }

    /**
     * Shows the current chapter of the bible(s) chosen now: verses, title and subtitle, and the
     * audio views.
     */
    public void reloadVerse(Context context) {
        SharedPreferences sp = activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        List<String> codes = new ArrayList<>();
        String first = sp.getString("first_bible_code", null);
        String second = sp.getString("second_bible_code", null);
        if (first != null) {
            codes.add(first);
        }
        // A second bible equal to the first is shown once.
        if (second != null && !second.equals(first)) {
            codes.add(second);
        }
        // With no bible chosen, the page, title and audio views stay as they are.
        if (codes.isEmpty()) {
            return;
        }
        WebView webView = activity.findViewById(R.id.verse_web_view);
        // buildHtml runs as part of this call, before needScrollVerseId is reset below, so any
        // pending scroll is written into the page first.
        webView.loadDataWithBaseURL("file:///android_asset/", buildHtml(codes), "text/html", "utf-8", null);
        // The page scrolls to this verse itself once loaded, see buildHtml.
        needScrollVerseId = 0;
        needScrollBibleCode = null;
        try (ReadingDatabase db = new ReadingDatabase(activity)) {
            // History is stored under the first bible's code only.
            db.addHistory(bookId, chapterId, first);
        }

        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        String bookName = AudioLink.getBookNameByBookId(first, bookId);
        toolbar.setTitle(bookName == null ? " " : bookName);
        toolbar.setSubtitle(String.valueOf(chapterId));

        LinearLayout audioLayout = activity.findViewById(R.id.audioLayout);
        // Old audio views are removed, so each reload leaves exactly one per bible shown.
        audioLayout.removeAllViews();
        for (String code : codes) {
            audioLayout.addView(buildAudioView(code), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    String buildHtml(List<String> codes) {
        List<List<Object[]>> chapters = new ArrayList<>();
        int max = 0;
        for (String code : codes) {
            List<Object[]> verses = readVerses(code, bookId, chapterId);
            chapters.add(verses);
            max = Math.max(max, verses.size());
        }
        SharedPreferences sp = activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><style>html,body{background-color:")
                .append(sp.getString("verse_background_color", FontColorSettingActivity.FONT_COLORS[0][1]))
                .append("}body{color:").append(sp.getString("verse_text_color", FontColorSettingActivity.FONT_COLORS[0][0]))
                .append(";font-size:").append(sp.getInt("verse_font_size", FontColorSettingActivity.FONT_SIZES[1]))
                .append("px}</style></head><body>");
        // Verses are interleaved by position, not by number: row i holds the i-th verse of bible
        // 0, then of bible 1, and max lets the longer chapter finish, so 31 and 30 verses give 61
        // paragraphs.
        for (int i = 0; i < max; i++) {
            for (int b = 0; b < codes.size(); b++) {
                List<Object[]> verses = chapters.get(b);
                if (i < verses.size()) {
                    int verse = (int) verses.get(i)[0];
                    // Each paragraph's id, code_verse, is what scrollScript, the audio highlight
                    // and the note scripts look up; class bible0 or bible1 tells the bibles apart.
                    html.append("<p id=\"").append(codes.get(b)).append('_').append(verse).append("\" class=\"bible").append(b)
                            .append("\"><sup>").append(verse).append("</sup> ")
                            .append(TextUtils.htmlEncode((String) verses.get(i)[1])).append("</p>");
                }
            }
        }
        // A tap on a verse hands its id and text to onVerseClick, a long press opens a note on it.
        html.append("<script>document.body.onclick=function(e){var p=e.target.closest('p');")
                .append("if(p)bible.onVerseClick(p.id,p.lastChild.textContent.trim());};").append(NOTE_SCRIPT);
        if (needScrollVerseId > 0) {
            // A pending bible that is not on the page falls back to the first bible shown.
            String code = codes.contains(needScrollBibleCode) ? needScrollBibleCode : codes.get(0);
            html.append("window.onload=function(){").append(scrollScript(code, needScrollVerseId)).append("};");
        }
        return html.append("</script></body></html>").toString();
    }

    /**
     * The audio view of a bible, tagged "audio_view_" + code: text-to-speech for a bible without
     * recorded audio or with a locale, the chapter's audio file otherwise.
     */
    AudioView buildAudioView(String code) {
        BookItem bible = AudioLink.bibleMap.get(code);
        // Text-to-speech is chosen for an unknown code, for a bible with neither an audio array
        // nor an audio URL, and for any bible with a locale even when it has audio.
        boolean tts = bible == null || (bible.getAudioArray() == null && bible.getAudioUrl() == null) || bible.getLocale() != null;
        AudioView audioView = new AudioView(activity, null);
        audioView.setTag("audio_view_" + code);
        audioView.bibleCode = code;
        audioView.bookId = bookId;
        audioView.chapterId = chapterId;
        audioView.filePath = AudioLink.getLocalFilePath(activity);
        audioView.fileName = AudioUtil.getAudioFileName(code, bookId, chapterId);
        // A false tts implies a non-null bible here; a download URL is only set when the bible has
        // an audio URL.
        if (!tts && bible.getAudioUrl() != null) {
            audioView.downloadUrl = AudioUtil.getAudioUrl(activity, code, bookId, chapterId);
        }
        audioView.buildView(tts ? BibleConfig.AUDIO_TYPE_TTS : BibleConfig.AUDIO_TYPE_AUDIO);
        if (!tts) {
            audioView.updateUI();
        }
        return audioView;
    }

    static String scrollScript(String bibleCode, int verseId) {
        // A verse id missing from the page does nothing, since the lookup yields null.
        return "var e=document.getElementById('" + bibleCode + "_" + verseId + "');if(e)e.scrollIntoView();";
    }

    /**
     * Scrolls the page shown to the verse of the bible, of the first bible when none is given.
     */
    public static void scrollToVerse(Context context, String bibleCode, int verseId) {
        // Does nothing while there is no main screen; the script runs on the page already loaded.
        MainNewActivity main = MainNewActivity.app;
        if (main == null) {
            return;
        }
        WebView webView = main.findViewById(R.id.verse_web_view);
        webView.evaluateJavascript(scrollScript(bibleCode == null ? getFirstBibleCode(context) : bibleCode, verseId), null);
    }

    /**
     * Shows the chapter again with the text size and colours set in FontColorSettingActivity.
     */
    public void updateUISetting() {
        reloadVerse(activity);
    }

    /**
     * Called by the page when a verse is tapped, with its id (code_verse) and text: offers to
     * bookmark the verse. The page calls on its own thread, so the dialog goes to the UI thread.
     */
    @JavascriptInterface
    public void onVerseClick(String id, final String text) {
        // Splitting at the last underscore keeps any underscore inside the code: "a_b_12" gives
        // code a_b and verse 12.
        final String code = id.substring(0, id.lastIndexOf('_'));
        final int verse = Integer.parseInt(id.substring(id.lastIndexOf('_') + 1));
        // Book and chapter are captured now, so the bookmark records the tapped chapter even if
        // the page changes before OK.
        final int book = bookId;
        final int chapter = chapterId;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setTitle(R.string.add_bookmark).setMessage(text)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try (ReadingDatabase db = new ReadingDatabase(activity)) {
                                    db.addBookmark(code, book, chapter, verse, text);
                                }
                                Toast.makeText(activity, R.string.bookmark_added, Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).show();
            }
        });
    }

    /**
     * Marks the verse being read: the last one of the chapter whose start time, kept in the
     * bible's audio_times table, is not after the position. lastAudioIndex (first bible) or
     * lastAudioSecondIndex (second) holds the verse marked.
     */
    public void processAudioProgress(int currentPosition, String bibleCode) {
        int verse = 0;
        try (SQLiteDatabase db = AudioLink.openDatabase(bibleCode)) {
            if (db != null) {
                // Picks the latest start_ms not after the position: with verses 1, 2 and 3
                // starting at 0, 5000 and 9000 ms, a position of 6200 gives verse 2.
                try (Cursor cursor = db.rawQuery("select verse from audio_times where book = ? and chapter = ? and start_ms <= ? order by start_ms desc limit 1",
                        new String[]{String.valueOf(bookId), String.valueOf(chapterId), String.valueOf(currentPosition)})) {
                    if (cursor.moveToFirst()) {
                        verse = cursor.getInt(0);
                    }
                }
            }
        } catch (Throwable e) {
            Log.e("bibleapp", "audio times of " + bibleCode, e);
        }
        // Any code other than the first bible's counts as the second.
        boolean first = bibleCode.equals(getFirstBibleCode(activity));
        // Skips a position before the first timed verse (verse 0) and one still inside the marked
        // verse, so the page script runs only on a change.
        if (verse == 0 || verse == (first ? lastAudioIndex : lastAudioSecondIndex)) {
            return;
        }
        if (first) {
            lastAudioIndex = verse;
        } else {
            lastAudioSecondIndex = verse;
        }
        // A class per bible lets each bible keep its own highlight; the previous one is cleared
        // before the new verse is coloured and centred.
        String mark = "reading_" + bibleCode;
        WebView webView = activity.findViewById(R.id.verse_web_view);
        webView.evaluateJavascript("(function(){var o=document.querySelector('." + mark + "');"
                + "if(o){o.classList.remove('" + mark + "');o.style.backgroundColor='';}"
                + "var p=document.getElementById('" + bibleCode + "_" + verse + "');"
                + "if(p){p.classList.add('" + mark + "');p.style.backgroundColor='#FFF59D';p.scrollIntoView({block:'center'});}})()", null);
    }

    /** A long press on a verse of the page opens the note dialog for it (addNote). */
    static final String NOTE_SCRIPT = "document.addEventListener('contextmenu', function (e) {"
            + " var p = e.target.closest('p[id]'); if (!p) return; e.preventDefault(); var i = p.id.lastIndexOf('_');"
            + " bible.addNote(p.id.substring(0, i), parseInt(p.id.substring(i + 1))); });";

    /**
     * Called by the page (NOTE_SCRIPT): a note on the verse of the chapter shown, once signed in.
     */
    @JavascriptInterface
    public void addNote(String bibleCode, int verseId) {
        activity.runOnUiThread(() -> {
            // Only a signed-in user, with an id above 0, gets the dialog; otherwise the long press
            // does nothing.
            if (ForumActivity.getLoginUserId(activity) > 0) {
                // A noteId of -1 makes the dialog add a note; start and end are the one verse, and
                // no callback is passed.
                NotesActivity.showEditNoteDialog(activity, -1, false, bookId, chapterId, verseId, verseId, verseId,
                        bibleCode, null, null, null);
            }
        });
    }

    /**
     * The "note" broadcast of a saved note: its verse is marked when it is in the chapter shown.
     */
    public void afterSaveNote(Intent intent) {
        int verseId = intent.getIntExtra("verse_id", 0);
        // Notes from another chapter, or without a verse, leave the page alone.
        if (verseId > 0 && intent.getIntExtra("book_id", 0) == bookId && intent.getIntExtra("chapter_id", 0) == chapterId) {
            WebView webView = activity.findViewById(R.id.verse_web_view);
            // The underline lasts until the page is rebuilt, since buildHtml adds none.
            webView.evaluateJavascript("document.getElementById('" + intent.getStringExtra("bible_code") + "_" + verseId
                    + "').style.textDecoration = 'underline';", null);
        }
    }

    /**
     * An updated note is marked the same way as a new one.
     */
    public void afterUpdateNote(Intent intent) {
        afterSaveNote(intent);
    }
}
