/*
 * Shows the reading history through ChapterListActivity: the list layout and title are set first,
 * then the places that ReadingDatabase.getHistory returns.
 */
package com.jalbeza.bible;

import android.os.Bundle;

/**
 * The chapters read, newest first; VerseManager records each chapter it shows.
 */
public class ViewHistoryActivity extends ChapterListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initList(R.layout.activity_list, R.string.view_history);
        // The try-with-resources block closes the database once the places are handed to
        // showPlaces.
        try (ReadingDatabase db = new ReadingDatabase(this)) {
            showPlaces(db.getHistory());
        }
    }
}
