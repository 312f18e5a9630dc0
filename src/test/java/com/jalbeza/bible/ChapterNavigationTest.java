/*
 * Robolectric tests of moving between chapters. The drawer catalog lists books by testament and
 * opens a grid of chapter buttons, and the toolbar's next and previous items step through
 * chapters. VerseManager's static methods do the same stepping, stopping at the first and last
 * chapter. The shown chapter is read back as the toolbar title and subtitle, e.g. "Genesis 1".
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.jalbeza.dto.BookItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ChapterNavigationTest {

    static String shown(MainNewActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        // Joins the title and subtitle with a space, the form the other tests compare against.
        return toolbar.getTitle() + " " + toolbar.getSubtitle();
    }

    @Test
    public void drawerBookOpensChapterGridAndChapter() {
        MainNewActivity activity = MainStartTest.start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer);
        drawer.openDrawer(Gravity.START, false);
        ExpandableListView list = activity.findViewById(R.id.menu_list);
        CatalogAdapter adapter = (CatalogAdapter) list.getExpandableListAdapter();
        list.expandGroup(0);
        // With group 0 expanded, flat position 2 is its second child, Exodus. The click adds that
        // book's chapter grid as the next child, so child 2 is the grid.
        list.performItemClick(null, 2, 0);
        TableLayout grid = (TableLayout) adapter.getChildView(0, 2, false, null, list);
        // First row, third button: chapter 3.
        Button chapter3 = (Button) ((TableRow) grid.getChildAt(0)).getChildAt(2);
        assertEquals("3", chapter3.getText().toString());
        // each row's five buttons show whole inside the drawer
        grid.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertTrue(grid.getMeasuredWidth() + " > " + list.getWidth(), grid.getMeasuredWidth() <= list.getWidth());
        chapter3.performClick();
        // Advancing one second lets the click's chapter load and the drawer's closing animation
        // run before the final frame below.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        drawer.computeScroll(); // the frame that ends the closing slide, which Robolectric does not draw
        ShadowLooper.idleMainLooper();
        assertEquals("Exodus 3", shown(activity));
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        View fontSize = activity.findViewById(R.id.ib_catalog_font_size);
        fontSize.performClick();
        TextView group = adapter.getGroupView(0, true, null, list).findViewById(R.id.group_name);
        // One click of the font button gives group names a text size of 22; after two more clicks,
        // 16 is the stored catalog size.
        assertEquals(22f, group.getTextSize(), 0.1f);
        fontSize.performClick();
        fontSize.performClick();
        assertEquals(16, activity.getSharedPreferences("BIBLE", 0).getInt("catalog_font_size", 0));
    }

    @Test
    public void catalogSplitsTestamentsAndNamesTheSecondBibleBeside() {
        MainNewActivity activity = MainStartTest.start();
        List<BookItem> parents = new ArrayList<>();
        List<List<BookItem>> children = new ArrayList<>();
        // initCatalog fills the caller's lists: parents are the testaments and children the books
        // of each. The test checks Matthew's name, book id 40 and 28 chapters.
        activity.initCatalog(activity, parents, children);
        assertEquals("New Testament", parents.get(1).getName());
        assertEquals(39, children.get(0).size());
        BookItem matthew = children.get(1).get(0);
        assertEquals("Matthew(Matt) 40 28", matthew.getName() + " " + matthew.getId() + " " + matthew.getChapters());

        // With a second bible set, every name holds both languages, the first bible's name first
        // and the second's after a new line.
        BibleVersionTest.slots(activity, "lsg");
        parents.clear();
        children.clear();
        activity.initCatalog(activity, parents, children);
        assertEquals("New Testament\nNouveau Testament", parents.get(1).getName());
        assertEquals("Matthew(Matt)\nMatthieu(Mt)", children.get(1).get(0).getName());

        // An unknown first code yields no testaments; children is not cleared because only parents
        // are checked.
        activity.getSharedPreferences("BIBLE", 0).edit().putString("first_bible_code", "unknown").apply();
        parents.clear();
        activity.initCatalog(activity, parents, children);
        assertTrue(parents.isEmpty());
    }

    @Test
    public void toolbarNextAndPreviousShowTheNeighbourChapter() {
        MainNewActivity activity = MainStartTest.start();
        shadowOf(activity).clickMenuItem(R.id.navigation_next);
        assertEquals("Genesis 2", shown(activity));
        assertTrue(BibleVersionTest.page(activity).contains("Thus the heavens and the earth were finished"));
        shadowOf(activity).clickMenuItem(R.id.navigation_previous);
        assertEquals("Genesis 1", shown(activity));
    }

    @Test
    public void nextAndPreviousCrossBooksAndStopAtTheEnds() {
        MainNewActivity activity = MainStartTest.start();
        // Previous at Genesis 1 stays put, next from Genesis 50 crosses into Exodus 1 and previous
        // comes back, and next from Revelation 22 stays on the last chapter.
        VerseManager.goPrevious(activity);
        assertEquals("Genesis 1", shown(activity));
        VerseManager.selectChapter(activity, 1, 50);
        VerseManager.goNext(activity);
        assertEquals("Exodus 1", shown(activity));
        VerseManager.goPrevious(activity);
        assertEquals("Genesis 50", shown(activity));
        VerseManager.selectChapter(activity, 66, 22);
        VerseManager.goNext(activity);
        assertEquals("Revelation 22", shown(activity));
    }
}
