/*
 * Gives subclasses one list screen: initList sets the layout, toolbar and click handling, then
 * showPlaces fills it. places and the adapter hold the same entries in the same order, so a tapped
 * row's position indexes its place directly. The activity that started this screen for a result
 * receives the chosen place, and this screen closes.
 */
package com.jalbeza.bible;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.jalbeza.audio.AudioLink;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of places in the bible (search results, history, bookmarks), each {book, chapter, verse,
 * bibleCode, text}. A tap hands the place back to the main screen's searchLauncher as the extras
 * book, chapter, verse and bibleCode.
 */
public abstract class ChapterListActivity extends BaseActivity {
    /**
     * Kept parallel to the adapter's rows: index i of one is row i of the other.
     */
    final List<Object[]> places = new ArrayList<>();
    ArrayAdapter<String> adapter;

    /**
     * Must run before showPlaces, which uses the adapter created here.
     */
    void initList(int layoutId, int titleId) {
        setContentView(layoutId);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(titleId);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object[] place = places.get(position);
                Intent intent = new Intent();
                // The casts unbox the Integer elements that every place source stores.
                intent.putExtra("book", (int) place[0]);
                intent.putExtra("chapter", (int) place[1]);
                intent.putExtra("verse", (int) place[2]);
                intent.putExtra("bibleCode", (String) place[3]);
                // RESULT_OK with the place's extras hands it back to the caller, and finish
                // returns to it.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Shows each place as "book chapter:verse text", leaving out a verse of 0 and a null text.
     */
    void showPlaces(List<Object[]> list) {
        // Both lists are cleared first, so a second call, such as a new search, replaces the rows
        // rather than appending.
        places.clear();
        places.addAll(list);
        adapter.clear();
        for (Object[] place : list) {
            StringBuilder label = new StringBuilder();
            label.append(AudioLink.getBookNameByBookId((String) place[3], (int) place[0])).append(' ').append(place[1]);
            // History rows carry verse 0 and a null text, so {1, 3, 0, code, null} reads "<book
            // name> 3", while a bookmark {1, 3, 16, code, text} reads "<book name> 3:16 text".
            if ((int) place[2] > 0) {
                label.append(':').append(place[2]);
            }
            if (place[4] != null) {
                label.append(' ').append(place[4]);
            }
            adapter.add(label.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_back, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
