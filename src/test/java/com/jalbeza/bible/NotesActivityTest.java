/*
 * Checks that a note written in the note dialog reaches the forum server run by the ForumServer
 * rule. The note is made once from the forum's add button and once from a verse in the main
 * reader. setUp signs in first; each test opens the dialog, fills it through save, and polls with
 * waitFor until the screen reflects the post. It then reads the note back from the server with
 * myLatestNote and checks its stored fields.
 */
package com.jalbeza.bible;

import static com.jalbeza.forum.ForumServer.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.jalbeza.forum.ForumActivity;
import com.jalbeza.forum.ForumServer;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NotesActivityTest {
    @Rule
    public final ForumServer fs = new ForumServer();
    /**
     * Session cookie of the signed-in account, used to query the server directly and bypass the
     * app.
     */
    private String cookie;

    @Before
    public void setUp() throws Exception {
        cookie = fs.signInApp("a@x.org");
    }

    /**
     * Works on whichever dialog was shown last, so it must be called right after the action that
     * opens the note dialog; the content itself is filled in by ForumServer.save.
     */
    static void save(String title, String content, boolean isPublic) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.note_title)).setText(title);
        ((CheckBox) dialog.findViewById(R.id.cb_public)).setChecked(isPublic);
        ForumServer.save(content);
    }

    private JSONObject myLatestNote(Context context) throws Exception {
        // The id is read from the "user" preferences written at sign-in; it falls back to 0 when
        // absent.
        long userId = context.getSharedPreferences("user", Context.MODE_PRIVATE).getLong("user_id", 0);
        // Lists the topics filtered by that uid and takes the first one, which the assertions
        // treat as the note just saved; optJSONObject yields null if the list is empty.
        return ((JSONArray) fs.call(cookie, "/topic/list", "uid", userId).get("topic_list")).optJSONObject(0);
    }

    @Test
    public void newNoteFromTheForumIsPostedAndShownFirst() throws Exception {
        ForumActivity activity = Robolectric.buildActivity(ForumActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.add_toolbar);
        save("Psalm", "The Lord is my shepherd", true);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Posting completes asynchronously, so the list is polled until the single new row
        // appears.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("The Lord is my shepherd", ForumServer.text(ForumServer.row(list, 0), R.id.item_topic_recy_tv_content));
        JSONObject note = myLatestNote(activity);
        assertEquals("Psalm", note.getAsString("title"));
        assertEquals(1, note.optInt("is_public"));
        assertEquals(activity.getPackageName(), note.getAsString("app"));
    }

    @Test
    public void noteOnAVerseIsPostedAndTheVerseMarked() throws Exception {
        MainNewActivity activity = MainStartTest.start();
        WebView webView = activity.findViewById(R.id.verse_web_view);
        // The loaded page must wire the addNote bridge; otherwise the verse path tested below
        // could not be reached from the page.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("bible.addNote("));
        // Opens the note dialog for verse 3 of the kjv text directly, in place of the page's
        // script.
        activity.getVerseManager().addNote("kjv", 3);
        save("", "Let there be light", false);
        // Marking the verse is done by JavaScript, evaluated in the web view, that names the verse
        // element id kjv_3; polling is needed because it follows the asynchronous post.
        waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("'kjv_3'"));
        JSONObject note = myLatestNote(activity);
        assertEquals("Let there be light", note.getAsString("content"));
        assertEquals("kjv", note.getAsString("bible_code"));
        assertEquals(1, note.optInt("book_id"));
        assertEquals(3, note.optInt("verse_start"));
    }
}
