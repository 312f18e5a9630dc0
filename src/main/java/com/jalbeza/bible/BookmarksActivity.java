/*
 * Lists the bookmarks through ChapterListActivity: it builds the shared list screen, reads every
 * bookmark once from ReadingDatabase and closes the database right after.
 */
package com.jalbeza.bible;

import android.os.Bundle;

/**
 * The bookmarked verses, newest first; a verse is bookmarked by tapping it in the reading view
 * (VerseManager.onVerseClick).
 */
public class BookmarksActivity extends ChapterListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initList(R.layout.activity_list, R.string.bookmark);
        try (ReadingDatabase db = new ReadingDatabase(this)) {
            showPlaces(db.getBookmarks());
        }
    }
}
