/*
 * Checks the Notes menu item against the sign-in state. Signed out, it starts SigninActivity with
 * the forum and a tab index as its destination. Signed in, it opens ForumActivity on the my-notes
 * tab even when another tab was saved. The ServerSupport server is started first and stopped last.
 */
package com.jalbeza.bible;

import static com.jalbeza.user.ServerSupport.prefs;
import static com.jalbeza.user.ServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jalbeza.forum.ForumActivity;
import com.jalbeza.user.ServerSupport;
import com.jalbeza.user.SigninActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotesMenuTest {

    @Test
    public void notesOpenSignInThenMyNotesEvenWithAnotherSavedTab() {
        HttpServer server = ServerSupport.start();
        MainNewActivity main = MainStartTest.start();
        shadowOf(main).clickMenuItem(R.id.menu_note);
        Intent signin = shadowOf(main).getNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), signin.getComponent().getClassName());
        // Extras telling sign-in where to go afterwards: the forum, on tab index 3.
        assertEquals("forum", signin.getStringExtra("dist_class"));
        assertEquals(3, signin.getIntExtra("tab_index", -1));

        // commit rather than apply, so the second tap at once sees a signed-in id and the saved
        // this-app tab.
        prefs("user").edit().putLong("user_id", 1).putInt("forum_tab_index", ForumActivity.TAB_THIS_APP).commit();
        shadowOf(main).clickMenuItem(R.id.menu_note);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ForumActivity forum = Robolectric.buildActivity(ForumActivity.class, intent).setup().get();
        // The saved this-app tab is overridden: the forum opens on my notes and writes TAB_MY_POST
        // back as the remembered tab.
        assertEquals(R.id.nav_my_notes, ((BottomNavigationView) forum.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertEquals(forum.getString(R.string.my_notes), forum.getTitle().toString());
        assertEquals(ForumActivity.TAB_MY_POST, prefs("user").getInt("forum_tab_index", -1));
        // The tab's first load must finish before the server stops, so no request is left running
        // against it.
        waitFor(() -> !((SwipeRefreshLayout) forum.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        server.stop(0);
    }
}
