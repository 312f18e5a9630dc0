/*
 * Robolectric tests of TopicActivity against the ForumServer stub: each test builds its data with
 * direct server calls, opens the activity for a topic, waits until the adapter has the expected
 * row count, and then checks rows bound through ForumServer's helpers. They cover paging of
 * comments and replies, adding comments and replies, editing and deleting comments and the topic,
 * and the audio row following the shared player and a deleted cache file. The more and confirm
 * helpers from ForumListTest drive the row menus and their confirmation dialogs.
 */
package com.jalbeza.forum;

import static com.jalbeza.forum.ForumListTest.confirm;
import static com.jalbeza.forum.ForumListTest.more;
import static com.jalbeza.forum.ForumServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalbeza.audio.AudioButton;
import com.jalbeza.audio.AudioPlayTest;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.bible.R;
import com.jalbeza.util.Util;

import net.minidev.json.JSONArray;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TopicActivityTest {
    /**
     * A new rule instance, and so a fresh, empty server, for every test.
     */
    @Rule
    public final ForumServer fs = new ForumServer();

    @After
    public void tearDown() {
        // AudioPlayer is a process-wide singleton, so playback from one test must not carry into
        // the next.
        AudioPlayer.getInstance().resetMediaPlayer();
    }

    /**
     * setup runs the activity through create, start and resume; the wait times out unless the list
     * reaches exactly count rows.
     */
    static RecyclerView open(int topicId, int count) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicActivity.class).putExtra("topic_id", topicId);
        RecyclerView list = Robolectric.buildActivity(TopicActivity.class, intent).setup().get().findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == count);
        return list;
    }

    static String content(RecyclerView list, int position) {
        return text(row(list, position), R.id.tv_topic_content);
    }

    @Test
    public void topicShowsCommentsRepliesLoadsMoreAndTakesReplies() throws Exception {
        String other = fs.signUp("b@x.org");
        int topicId = fs.call(other, "/topic/add", "Title", "T", "Content", "topic").optInt("id");
        int commentId = 0;
        // Makes 21 comments on the topic; commentId ends as the id of the last one, c21.
        for (int i = 1; i <= 21; i++) commentId = fs.call(other, "/topic/comment", "EntityType", "topic", "EntityId", topicId, "Content", "c" + i).optInt("id");
        // Eleven replies, all to c21.
        for (int i = 1; i <= 11; i++) fs.call(other, "/topic/comment", "EntityType", "comment", "EntityId", commentId, "Content", "r" + i);
        fs.signInApp("a@x.org");
        // topic, c21, its replies r11..r2, their load-more row, c20..c2, the topic's load-more row
        RecyclerView list = open(topicId, 33);
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        assertEquals("T", text(row(list, 0), R.id.tv_topic_title));
        assertEquals("c21", content(list, 1));
        assertEquals("r11", content(list, 2));
        // Counting 1 topic + 1 c21 + 10 replies (r11..r2) + 1 load-more + 19 comments (c20..c2) +
        // 1 load-more gives 33, which puts the replies' load-more row at position 12.
        assertEquals(TopicDetailAdapter.VIEW_TYPE_LOADMORE, adapter.getItemViewType(12));
        RecyclerView.ViewHolder moreReplies = row(list, 12);
        // Binding the same holder a second time must leave its bottom padding unchanged.
        int bottom = moreReplies.itemView.getPaddingBottom();
        ((RecyclerView.Adapter) adapter).bindViewHolder(moreReplies, 12);   // bound again, as when scrolled back
        assertEquals(bottom, moreReplies.itemView.getPaddingBottom());
        assertEquals("c20", content(list, 13));
        assertEquals(TopicDetailAdapter.VIEW_TYPE_LOADMORE, adapter.getItemViewType(32));

        // Loading the last reply adds r1 at 12, and the reply load-more row moves to 13, so the
        // count grows by one to 34.
        click(list, 12, R.id.btn_load_more);
        waitFor(() -> adapter.getItemCount() == 34);
        assertEquals("r1", content(list, 12));
        assertEquals(TopicDetailAdapter.VIEW_TYPE_LOADMORE, adapter.getItemViewType(13));
        // The topic's load-more row has shifted from 32 to 33; loading c1 places it there and
        // grows the count to 35.
        click(list, 33, R.id.btn_load_more);
        waitFor(() -> adapter.getItemCount() == 35);
        assertEquals("c1", content(list, 33));

        // The comment button on the topic row opens the note dialog that save fills in; the new
        // comment appears first, at position 1.
        RecyclerView.ViewHolder topicRow = click(list, 0, R.id.ib_comment);
        save("new comment");
        waitFor(() -> adapter.getItemCount() == 36);
        assertEquals("new comment", content(list, 1));
        // 21 comments + 11 replies + the new comment = 33.
        assertEquals("33", text(topicRow, R.id.tv_topic_comment));
        // With the new comment at 1 and c21 at 2, position 3 holds r11; the answer takes its place
        // and quotes it.
        click(list, 3, R.id.ib_comment);
        save("answer to r11");
        waitFor(() -> adapter.getItemCount() == 37);
        RecyclerView.ViewHolder answer = row(list, 3);
        assertEquals("answer to r11", text(answer, R.id.tv_topic_content));
        assertEquals(View.VISIBLE, answer.itemView.findViewById(R.id.tv_quote_content).getVisibility());
        assertEquals("r11", text(answer, R.id.tv_quote_content));
    }

    @Test
    public void editAndDeleteACommentThenDeleteTheTopic() throws Exception {
        String mine = fs.signInApp("a@x.org");
        int topicId = fs.call(mine, "/topic/add", "Content", "topic").optInt("id");
        fs.call(mine, "/topic/comment", "EntityType", "topic", "EntityId", topicId, "Content", "first");
        fs.call(mine, "/topic/comment", "EntityType", "topic", "EntityId", topicId, "Content", "second");
        // Three rows: the topic and its two comments.
        RecyclerView list = open(topicId, 3);
        // Comments are listed newest first, so row 1 is "second".
        more(row(list, 1), R.id.menu_edit);
        save("second edited");
        waitFor(() -> "second edited".equals(content(list, 1)));
        // Row 2 is "first"; deleting it leaves one comment both in the list and on the server.
        more(row(list, 2), R.id.menu_delete);
        confirm();
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(1, ((JSONArray) fs.call(null, "/topic/detail", "id", topicId).get("comment_list")).size());
        more(row(list, 0), R.id.menu_delete);
        confirm();
        TopicActivity activity = (TopicActivity) list.getContext();
        // Deleting the topic itself finishes the activity.
        waitFor(activity::isFinishing);
        // The server then answers the topic with a code of 404 in its JSON body.
        assertEquals(404, fs.call(mine, "/topic/detail", "id", topicId).optInt("code"));
    }

    @Test
    public void audioRowsFollowThePlayerAndAFileDelete() throws Exception {
        // A topic by another user with only an audio file; the app user is not signed in.
        int topicId = fs.call(fs.signUp("b@x.org"), "/topic/add", "Media", "b.mp3").optInt("id");
        RecyclerView list = open(topicId, 1);
        // The player updates the view that is laid out on screen, not a freshly bound holder, so
        // the test waits for the list to lay out row 0.
        waitFor(() -> list.getLayoutManager().findViewByPosition(0) != null);
        AudioView apv = list.getLayoutManager().findViewByPosition(0).findViewById(R.id.audio_player_view);
        // Registers a 3000 ms file under the row's download URL so the shadow media player can
        // prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(apv.downloadUrl), new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioButton play = apv.findViewById(R.id.audioPlay);
        play.performClick();
        // Runs the playback service that the click started.
        AudioPlayTest.runStartedService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After 1000 of 3000 ms the label reads 0:1 of 0:3.
        assertEquals("0:1/0:3", ((TextView) apv.findViewById(R.id.music_duration)).getText().toString());
        assertTrue(((SeekBar) apv.findViewById(R.id.music_progress)).getProgress() > 0);
        // 2100 ms more passes the 3000 ms end, so the player goes back to status 0 and the button
        // stops showing pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(0, AudioPlayer.getInstance().playerStatus);
        assertFalse(play.isShowingPause());

        DownloadButton download = apv.findViewById(R.id.audioDownload);
        // The download button's third child stays hidden while the file is not in the forum cache.
        assertEquals(View.GONE, download.getChildAt(2).getVisibility());
        // After the file is created in the cache, onFileDeleted makes the row re-check its file,
        // and the third child turns visible.
        assertTrue(new File(Util.getForumCacheFilePath(list.getContext()), "b.mp3").createNewFile());
        ((TopicActivity) list.getContext()).onFileDeleted();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, download.getChildAt(2).getVisibility());
    }
}
