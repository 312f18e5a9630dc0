package com.jalbeza.bible;

import android.app.Activity;

import com.jalbeza.util.VarConsumer;

public class NotesActivity extends BaseActivity {

    public static void showEditNoteDialog(Activity activity, int noteId, boolean isPublic, int bookId, int chapterId,
                                          int verseId, int startIndex, int endIndex, String bibleCode, String title,
                                          String content, VarConsumer callback) {
    }
}
