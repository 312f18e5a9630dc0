/*
 * Runs a word search over the verses tables of the first and second bible codes stored in the
 * "BIBLE" preferences, and shows the hits through ChapterListActivity. Each press of the search
 * button calls search. search builds one SQL query with a LIKE condition per word, runs it in each
 * bible's database from AudioLink.openDatabase, and collects the rows as places tagged with that
 * bible's code.
 */
package com.jalbeza.bible;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalbeza.audio.AudioLink;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the verses of the bible(s) shown for the words typed.
 */
public class SearchActivity extends ChapterListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initList(R.layout.activity_search, R.string.search);
        final EditText searchText = findViewById(R.id.search_text);
        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPlaces(search(SearchActivity.this, searchText.getText().toString()));
            }
        });
    }

    /**
     * The verses of the first and second bible holding every word of the query (SQL LIKE, so
     * ASCII letters match in any case), as places in bible and verse order; none for an empty
     * query.
     */
    static List<Object[]> search(Context context, String query) {
        List<Object[]> places = new ArrayList<>();
        String trimmed = query.trim();
        if (trimmed.isEmpty()) {
            return places;
        }
        // Words are split on any run of whitespace; trimming first keeps an empty first word out.
        String[] words = trimmed.split("\\s+");
        StringBuilder sql = new StringBuilder("select book, chapter, verse, text from verses where text like ?");
        for (int i = 0; i < words.length; i++) {
            if (i > 0) {
                sql.append(" and text like ?");
            }
            // Each word becomes a bind argument wrapped in %, so "in the" gives "text like ? and
            // text like ?" with %in% and %the%.
            words[i] = "%" + words[i] + "%";
        }
        sql.append(" order by book, chapter, verse");
        SharedPreferences sp = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String[] codes = {sp.getString("first_bible_code", null), sp.getString("second_bible_code", null)};
        for (String code : codes) {
            // A bible that is not set or has no database gives null; try-with-resources skips
            // closing a null resource, and the loop moves on.
            try (SQLiteDatabase db = AudioLink.openDatabase(code)) {
                if (db == null) {
                    continue;
                }
                try (Cursor cursor = db.rawQuery(sql.toString(), words)) {
                    while (cursor.moveToNext()) {
                        places.add(new Object[]{cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), code, cursor.getString(3)});
                    }
                }
            }
        }
        return places;
    }
}
