/*
 * Exercises the list screens the main activity opens for a result: search, reading history and
 * bookmarks, plus the search routine itself. openList taps the menu item and builds the started
 * activity from the recorded intent. row reads an adapter item's text. tapRow clicks a row and
 * replays the list's result into the main activity, because these tests start each activity by
 * hand rather than through the framework. Chapter and page checks reuse
 * ChapterNavigationTest.shown and BibleVersionTest.page.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadingListsTest {

    /**
     * The request is peeked, not popped, so tapRow can later take the same intent and pair it with
     * the list's result.
     */
    static <T extends Activity> T openList(MainNewActivity main, int menuItem, Class<T> type) {
        shadowOf(main).clickMenuItem(menuItem);
        return Robolectric.buildActivity(type, shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * The row text is the adapter item's toString at that position.
     */
    static String row(Activity list, int position) {
        return ((ListView) list.findViewById(R.id.list)).getAdapter().getItem(position).toString();
    }

    /** Taps the row and hands the result back to the main screen, as Android does. */
    static void tapRow(MainNewActivity main, Activity list, int position) {
        ((ListView) list.findViewById(R.id.list)).performItemClick(null, position, position);
        // The list must finish with RESULT_OK; otherwise replaying its result would not match what
        // the screen did.
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The main activity's original request intent is paired with the list's result intent, so
        // onActivityResult sees the request it made.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(list).getResultIntent());
    }

    @Test
    public void searchResultOpensItsChapterAtTheVerse() {
        MainNewActivity main = MainStartTest.start();
        SearchActivity search = openList(main, R.id.navigation_search, SearchActivity.class);
        ((EditText) search.findViewById(R.id.search_text)).setText("loved world");
        search.findViewById(R.id.search_button).performClick();
        // Both words of the query match John 3:16 although they are not adjacent in the verse.
        assertTrue(row(search, 0).startsWith("John 3:16 For God so loved the world"));
        tapRow(main, search, 0);
        assertEquals("John 3", ChapterNavigationTest.shown(main));
        // The page scrolls to verse 16 by its element id, and the pending scroll id is back at 0
        // after the page is built.
        assertTrue(BibleVersionTest.page(main).contains("getElementById('kjv_16')"));
        assertEquals(0, VerseManager.needScrollVerseId);
    }

    @Test
    public void historyListsChaptersReadNewestFirst() {
        MainNewActivity main = MainStartTest.start();
        // Psalms 23 is read after the starting Genesis 1, so history lists it first.
        VerseManager.selectChapter(main, 19, 23);
        ViewHistoryActivity history = openList(main, R.id.menu_view_history, ViewHistoryActivity.class);
        assertEquals("Psalms 23", row(history, 0));
        assertEquals("Genesis 1", row(history, 1));
        tapRow(main, history, 1);
        assertEquals("Genesis 1", ChapterNavigationTest.shown(main));
    }

    @Test
    public void tappedVerseIsBookmarkedAndOpensAgain() {
        MainNewActivity main = MainStartTest.start();
        // The page must route verse taps to bible.onVerseClick; the test then calls that bridge
        // object directly.
        assertTrue(BibleVersionTest.page(main).contains("bible.onVerseClick(p.id,"));
        // what the page's script calls when the verse is tapped
        WebView webView = main.findViewById(R.id.verse_web_view);
        ((VerseManager) shadowOf(webView).getJavascriptInterface("bible")).onVerseClick("kjv_3", "And God said");
        // Idling lets the dialog opened by the tap show before its button is pressed.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Bookmark added.", ShadowToast.getTextOfLatestToast());

        // Moving to another chapter first proves that tapping the bookmark navigates back, rather
        // than Genesis 1 still being on screen.
        VerseManager.selectChapter(main, 19, 23);
        BookmarksActivity bookmarks = openList(main, R.id.menu_bookmark, BookmarksActivity.class);
        assertEquals("Genesis 1:3 And God said", row(bookmarks, 0));
        tapRow(main, bookmarks, 0);
        assertEquals("Genesis 1", ChapterNavigationTest.shown(main));
        assertTrue(BibleVersionTest.page(main).contains("getElementById('kjv_3')"));
    }

    @Test
    public void searchNeedsEveryWordInAnyCaseInTheShownBibles() {
        MainNewActivity main = MainStartTest.start();
        // A query of only spaces yields no results.
        assertTrue(SearchActivity.search(main, "  ").isEmpty());
        // Matching ignores case.
        assertEquals(1, SearchActivity.search(main, "GOD so LOVED").size());
        // Every word must match; one missing word gives nothing.
        assertTrue(SearchActivity.search(main, "loved nowhere").isEmpty());
        // The French text is not searched while only the first bible is shown.
        assertTrue(SearchActivity.search(main, "Dieu").isEmpty());
        // Setting second_bible_code to lsg adds that text to the search; apply is enough because
        // the same preferences object is read next.
        main.getSharedPreferences("BIBLE", 0).edit().putString("second_bible_code", "lsg").apply();
        List<Object[]> found = SearchActivity.search(main, "tant aimé");
        // In a result row, index 3 holds the bible code and index 2 the verse number, here lsg and
        // 16.
        assertEquals("lsg 16", found.get(0)[3] + " " + found.get(0)[2]);
        assertEquals(1, found.size());
    }
}
