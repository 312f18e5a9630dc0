/*
 * Robolectric test of a first start with default settings. The main activity shows the kjv bible
 * at Genesis 1, with a single audio view and a two-testament catalog, and a new activity remembers
 * a chapter chosen afterwards. start() is the shared helper the other test classes use to get a
 * ready main activity.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import org.robolectric.RuntimeEnvironment;

import com.jalbeza.audio.AudioView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

    static MainNewActivity start() {
        // setup runs create through resume, and idling the main looper lets posted start-up work,
        // such as loading the chapter, finish before callers inspect views.
        ActivityController<MainNewActivity> controller = Robolectric.buildActivity(MainNewActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    @Test
    public void firstStartShowsDefaultBibleAndKeepsThePosition() {
        MainNewActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        assertEquals("Genesis", toolbar.getTitle().toString());
        assertEquals("1", toolbar.getSubtitle().toString());
        assertEquals("V1.5", ((TextView) activity.findViewById(R.id.tvVersion)).getText().toString());
        WebView webView = activity.findViewById(R.id.verse_web_view);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("In the beginning God created the heaven and the earth."));
        LinearLayout audioLayout = activity.findViewById(R.id.audioLayout);
        // Only the first slot is filled on a first start, so there is exactly one audio view,
        // tagged with its bible code.
        assertEquals(1, audioLayout.getChildCount());
        assertNotNull(audioLayout.findViewWithTag("audio_view_kjv"));
        assertTrue(audioLayout.getChildAt(0) instanceof AudioView);
        ExpandableListView menuList = activity.findViewById(R.id.menu_list);
        CatalogAdapter catalog = (CatalogAdapter) menuList.getExpandableListAdapter();
        assertEquals(2, catalog.getGroupCount());
        assertEquals(39, catalog.getChildrenCount(0));
        assertEquals(27, catalog.getChildrenCount(1));

        // Choosing Psalm 23 and then starting a second activity checks that the position is stored
        // and restored, and that the default first code has been written to the preferences.
        VerseManager.selectChapter(activity, 19, 23);
        MainNewActivity again = start();
        assertEquals("Psalms", ((Toolbar) again.findViewById(R.id.toolBar)).getTitle().toString());
        assertEquals("23", ((Toolbar) again.findViewById(R.id.toolBar)).getSubtitle().toString());
        assertEquals("kjv", RuntimeEnvironment.getApplication()
                .getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getString("first_bible_code", null));
    }
}
