/*
 * Drives ForumActivity's topic list against the server of the ForumServer rule. It covers paging
 * with a load-more row, the tabs' sign-in checks and queries, and the remembered tab. It also
 * covers the row menu actions and the audio attached to a topic. Data is seeded with fs.call using
 * a cookie from signUp or signInApp, and the list is polled with waitFor because requests answer
 * asynchronously. tearDown resets the shared AudioPlayer and TaskRunner singletons, whose state
 * would otherwise carry into the next test.
 */
package com.jalbeza.forum;

import static com.jalbeza.forum.ForumServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jalbeza.audio.*;
import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.R;
import com.jalbeza.user.SigninActivity;
import com.jalbeza.util.TaskRunner;
import com.jalbeza.util.Util;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ForumListTest {
    @Rule
    public final ForumServer fs = new ForumServer();

    @After
    public void tearDown() {
        AudioPlayer.getInstance().resetMediaPlayer();
        AudioPlayer.getInstance().audioUrl = null;
        TaskRunner.getInstance().downloadUrl = null;
    }

    static RecyclerView list(android.app.Activity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    static String content(RecyclerView list, int position) {
        return text(row(list, position), R.id.item_topic_recy_tv_content);
    }

    /** Opens the row's "more" menu and picks the item (0: none); returns the menu. */
    static PopupMenu more(RecyclerView.ViewHolder holder, int itemId) {
        holder.itemView.findViewById(R.id.comment_item_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the found item, as tapping it would; itemId 0 only
        // opens the menu so its titles can be read.
        if (itemId != 0) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        return popup;
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void latestTabLoadsMorePagesAndRefreshes() throws Exception {
        String other = fs.signUp("b@x.org");
        // 25 topics from another account; topic 25 is the newest, so it comes first.
        for (int i = 1; i <= 25; i++) fs.call(other, "/topic/add", "Content", "topic " + i);
        ForumActivity activity = Robolectric.buildActivity(ForumActivity.class).setup().get();
        RecyclerView list = list(activity);
        // A first page of 20 topics plus the load-more row makes 21 items, with the row at
        // position 20.
        waitFor(() -> list.getAdapter().getItemCount() == 21);
        assertEquals("topic 25", content(list, 0));
        assertEquals(ForumAdapter.VIEW_TYPE_LOADMORE, list.getAdapter().getItemViewType(20));
        click(list, 20, R.id.btn_load_more);
        // The second page holds the remaining 5, so 25 topics plus the row give 26, and topic 1,
        // the oldest, sits at 24.
        waitFor(() -> list.getAdapter().getItemCount() == 26);
        assertEquals("topic 1", content(list, 24));
        assertEquals(ForumAdapter.VIEW_TYPE_LOADMORE, list.getAdapter().getItemViewType(25));
        click(list, 25, R.id.btn_load_more);
        // A further page is empty: the no_more_data toast shows and the count stays at 26, row
        // included.
        waitFor(() -> activity.getString(R.string.no_more_data).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(26, list.getAdapter().getItemCount());

        fs.call(other, "/topic/add", "Content", "newest");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // A refresh drops the extra page and starts over at 21 items, with the new topic on top.
        waitFor(() -> list.getAdapter().getItemCount() == 21 && "newest".equals(content(list, 0)));
    }

    @Test
    public void tabsAskForSignInBuildTheirQueriesAndAreRemembered() throws Exception {
        String other = fs.signUp("b@x.org");
        // App carries the package id, so only this topic belongs on the this-app tab.
        fs.call(other, "/topic/add", "Content", "from this app", "App", "com.jalbeza.bible.burmese");
        fs.call(other, "/topic/add", "Content", "elsewhere");
        SharedPreferences user = RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE);
        user.edit().putInt("forum_tab_index", ForumActivity.TAB_FOLLOW).commit();   // remembered, but nobody is signed in
        ForumActivity activity = Robolectric.buildActivity(ForumActivity.class).setup().get();
        // The remembered follow tab needs a sign-in, so the latest tab loads instead and shows
        // both topics.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 2);   // the latest tab instead
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        // Choosing follow while signed out starts sign-in and puts the selection back on home.
        nav.setSelectedItemId(R.id.nav_follow);
        Intent signin = shadowOf(activity).getNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), signin.getComponent().getClassName());
        assertEquals(R.id.nav_home, nav.getSelectedItemId());
        nav.setSelectedItemId(R.id.nav_this_app);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 1 && "from this app".equals(content(list(activity), 0)));

        String mine = fs.signInApp("a@x.org");
        // Follows the other account by the user_id that its profile returns.
        fs.call(mine, "/user/follow_user", "id", fs.call(other, "/user/profile").optLong("user_id"));
        // IsPublic 0 makes a private topic, which the test expects to see only under my notes.
        fs.call(mine, "/topic/add", "Content", "private", "IsPublic", 0);
        nav.setSelectedItemId(R.id.nav_follow);
        // The follow tab shows the followed account's two topics, newest first.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 2 && "elsewhere".equals(content(list(activity), 0)));
        nav.setSelectedItemId(R.id.nav_my_notes);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 1 && "private".equals(content(list(activity), 0)));
        // A new activity opens on the last chosen tab without being told which one.
        ForumActivity again = Robolectric.buildActivity(ForumActivity.class).setup().get();
        assertEquals(R.id.nav_my_notes, ((BottomNavigationView) again.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        SwipeRefreshLayout spinner = again.findViewById(R.id.swipeRefreshLayout);
        waitFor(() -> !spinner.isRefreshing());
        user.edit().remove("user_id").commit();   // signed out meanwhile: a refresh asks to sign in and stops
        shadowOf(again).clickMenuItem(R.id.menu_refresh);
        // Checked right after the tap with no wait, so the refresh must stop without starting a
        // load.
        assertFalse(spinner.isRefreshing());
    }

    @Test
    public void thisAppTabLoadsMoreOfThisAppOnly() throws Exception {
        String other = fs.signUp("b@x.org");
        // 21 topics from this app and 5 from elsewhere, so the this-app tab has exactly one topic
        // on its second page.
        for (int i = 1; i <= 21; i++) fs.call(other, "/topic/add", "Content", "app " + i, "App", "com.jalbeza.bible.burmese");
        for (int i = 1; i <= 5; i++) fs.call(other, "/topic/add", "Content", "elsewhere " + i);
        ForumActivity activity = Robolectric.buildActivity(ForumActivity.class).setup().get();
        waitFor(() -> list(activity).getAdapter().getItemCount() == 21);
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_this_app);
        // Switching tabs reloads the list; the check on the first row tells this tab's page apart
        // from the latest tab's page of the same size.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 21 && "app 21".equals(content(list(activity), 0)));
        RecyclerView list = list(activity);
        click(list, 20, R.id.btn_load_more);
        waitFor(() -> list.getAdapter().getItemCount() != 21);
        // 21 topics plus the load-more row make 22; the five other topics never appear, and the
        // oldest app topic sits at 20.
        assertEquals(22, list.getAdapter().getItemCount());
        assertEquals("app 1", content(list, 20));
    }

    @Test
    public void likeFollowCopyEditDeleteAndBlockInTheList() throws Exception {
        String other = fs.signUp("b@x.org");
        fs.call(other, "/topic/add", "Content", "b1");
        fs.call(other, "/topic/add", "Content", "b2");
        String mine = fs.signInApp("a@x.org");
        // Newest first, the list holds a1, b2 and b1, so row 0 is the signed-in account's own
        // topic and row 1 is b2.
        fs.call(mine, "/topic/add", "Content", "a1");
        ForumActivity activity = Robolectric.buildActivity(ForumActivity.class).setup().get();
        RecyclerView list = list(activity);
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        // Thumbs up on b2; the count text turns to 1 once the server answers.
        RecyclerView.ViewHolder b2 = click(list, 1, R.id.ib_thumb_up);
        waitFor(() -> "1".equals(text(b2, R.id.tv_thumb_up)));
        // The item reads follow when the menu opens; picking it follows b2's author, and on the
        // next opening the title reads unfollow.
        assertEquals(activity.getString(R.string.follow), more(b2, R.id.menu_follow).getMenu().findItem(R.id.menu_follow).getTitle());
        waitFor(() -> activity.getString(R.string.follow_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(activity.getString(R.string.unfollow), more(b2, 0).getMenu().findItem(R.id.menu_follow).getTitle());

        // Copying puts the topic's plain content on the clipboard.
        more(row(list, 0), R.id.menu_copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("a1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        more(row(list, 0), R.id.menu_edit);
        // ForumServer.save fills the edit dialog with the new content.
        save("a1 edited");
        waitFor(() -> "a1 edited".equals(content(list, 0)));
        more(row(list, 0), R.id.menu_delete);
        confirm();
        // Deleting a1 leaves the other account's two topics.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        more(row(list, 0), R.id.menu_block);
        confirm();
        // Blocking the author of the remaining top row removes both of their topics, leaving the
        // list empty.
        waitFor(() -> list.getAdapter().getItemCount() == 0);
    }

    static JSONObject page(int topics) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < topics; i++) list.add(new JSONObject().optPut("id", i));
        return new JSONObject().optPut("topic_list", list);
    }

    @Test
    public void loadMoreRowComesOncePastTenTopicsAndStaysLast() {
        // Ten topics alone get no load-more row.
        ForumAdapter adapter = new ForumAdapter(null, page(10), null);
        assertEquals(10, adapter.getItemCount());
        // The 11th topic passes ten, so the row is added: 11 topics plus 1 row make 12.
        adapter.addTopicList(page(1));
        assertEquals(12, adapter.getItemCount());
        // Three more give 14 topics but still a single row, kept last at position 14.
        adapter.addTopicList(page(3));
        assertEquals(15, adapter.getItemCount());
        assertEquals(ForumAdapter.VIEW_TYPE_LOADMORE, adapter.getItemViewType(14));
        assertEquals(ForumAdapter.VIEW_TYPE_TOPIC, adapter.getItemViewType(11));
    }

    @Test
    public void audioRowDownloadsThenPlaysPausesAndPlaysItsSavedFileAgain() throws Exception {
        // 50000 bytes starting with ID3, served as the topic's audio file.
        StubServer.putFile("audio/a.mp3", Arrays.copyOf(new byte[]{'I', 'D', '3'}, 50000));
        fs.call(fs.signUp("b@x.org"), "/topic/add", "Media", "a.mp3");
        ForumActivity activity = Robolectric.buildActivity(ForumActivity.class).setup().get();
        RecyclerView list = list(activity);
        waitFor(() -> list.getLayoutManager().findViewByPosition(0) != null);
        AudioView apv = list.getLayoutManager().findViewByPosition(0).findViewById(R.id.audio_player_view);
        // The row's audio view points at the server's static path for the file.
        assertEquals(fs.url + "/static/audio/a.mp3", apv.downloadUrl);
        File saved = new File(Util.getForumCacheFilePath(activity), "a.mp3");
        DownloadButton download = apv.findViewById(R.id.audioDownload);
        // after each progress broadcast: the arc stopped and the percent shown
        List<Boolean> progressShown = new ArrayList<>();
        // Listens on the same local channel as the downloader: at each progress event it records
        // whether child 1 is hidden and the progress image shown at that moment.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("download_action", 0) == TaskRunner.DOWNLOAD_PROGRESS) {
                    progressShown.add(download.getChildAt(1).getVisibility() == View.GONE && download.progressImageView.getVisibility() == View.VISIBLE);
                }
            }
        }, new IntentFilter("com.jalbeza.audio"));

        download.performClick();
        // The download runs in a service, which the test runs by hand.
        AudioPlayTest.runStartedService();
        // Done when the file holds all 50000 bytes and the download thread reference is cleared.
        waitFor(() -> saved.length() == 50000 && TaskRunner.getInstance().theDownloadThread == null);
        assertTrue(progressShown.toString(), !progressShown.isEmpty() && !progressShown.contains(false));
        // Child 2 of the button shows once the download has finished.
        assertEquals(View.VISIBLE, download.getChildAt(2).getVisibility());

        AudioPlayer player = AudioPlayer.getInstance();
        // A 125000 ms duration for the saved path lets the shadow player prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(125000, 0));
        AudioButton play = apv.findViewById(R.id.audioPlay);
        play.performClick();
        AudioPlayTest.runStartedService();
        // Playback uses the saved local file rather than the download URL.
        assertEquals(saved.getAbsolutePath(), player.audioUrl);
        assertEquals(2, player.playerStatus);
        play.performClick();
        ShadowLooper.idleMainLooper();
        // The second tap pauses: the status is 3 and the button no longer shows pause.
        assertEquals(3, player.playerStatus);
        assertFalse(play.isShowingPause());
        // a paused forum row plays again: its audio starts anew
        play.performClick();
        // Playing again goes through the service, so the test waits for it to be started.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        AudioPlayTest.runStartedService();
        assertEquals(2, player.playerStatus);
        assertTrue(play.isShowingPause());
    }

    @Test
    public void aRowsSeekBarLeavesThePausedChapterAudioWhereItIs() throws Exception {
        // A forum topic with audio, so row 0 has a seek bar.
        fs.call(fs.signUp("b@x.org"), "/topic/add", "Media", "a.mp3");
        String chapter = String.format(AudioPlayTest.URL, 1, 1);
        // Chapter audio of 265000 ms is played and then paused, which leaves status 3.
        AudioPlayTest.media(chapter, 265000);
        MainNewActivity main = AudioPlayTest.startWithAudioFrom(AudioPlayTest.URL);
        AudioButton chapterPlay = AudioPlayTest.audioView(main).findViewById(R.id.audioPlay);
        chapterPlay.performClick();
        AudioPlayTest.runStartedService();
        chapterPlay.performClick();
        ShadowLooper.idleMainLooper();
        AudioPlayer player = AudioPlayer.getInstance();
        assertEquals(3, player.playerStatus);

        shadowOf(main).clickMenuItem(R.id.menu_forum);
        ForumActivity activity = Robolectric.buildActivity(ForumActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = list(activity);
        waitFor(() -> list.getLayoutManager().findViewByPosition(0) != null);
        SeekBar seekBar = list.getLayoutManager().findViewByPosition(0).findViewById(R.id.music_progress);
        seekBar.setProgress(50);
        // Releasing the row's seek bar is delivered through its listener, as a finished drag would
        // be.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        ShadowLooper.idleMainLooper();
        // The player keeps the paused chapter: both its status and its URL are unchanged.
        assertEquals(3, player.playerStatus);
        assertEquals(chapter, player.audioUrl);
    }
}
