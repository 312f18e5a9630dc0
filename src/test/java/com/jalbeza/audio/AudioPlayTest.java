/*
 * Plays chapter audio through the app's AudioPlayer with ShadowMediaPlayer standing in for real
 * media. Tests register a duration and preparation delay for each source, start the main activity
 * with the audio URL template saved in preferences, tap the audio buttons and run the service the
 * app started. Simulated time is then advanced to check the time label, the seek bar, the
 * notification action, the highlighted verse and the move to the next chapter. The AudioPlayer
 * singleton is shared across tests and reset after each one.
 */
package com.jalbeza.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.R;
import com.jalbeza.bible.VerseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayTest {
    /**
     * Nothing is served at this address; playback depends only on the media info registered with
     * ShadowMediaPlayer for the formatted URL.
     */
    public static final String URL = "http://127.0.0.1:9/kjv/%d/%d.mp3";
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * A shared singleton, so its state would carry into the next test without the reset in
     * tearDown.
     */
    final AudioPlayer player = AudioPlayer.getInstance();

    @After
    public void tearDown() {
        player.resetMediaPlayer();
    }

    public static MainNewActivity startWithAudioFrom(String url) {
        // commit() writes synchronously, so the activity created next already reads the URL.
        RuntimeEnvironment.getApplication().getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit()
                .putString("audio_url_kjv", url).commit();
        MainNewActivity activity = Robolectric.buildActivity(MainNewActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    public static void media(String source, int duration) {
        // Registers a duration in milliseconds and a preparation delay of 0 for exactly this
        // source string.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    public static AudioView audioView(MainNewActivity activity) {
        // The audio view for a Bible is found by the tag that carries its code.
        return activity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_kjv");
    }

    /** Runs the service that the app started last, as Android would. */
    public static void runStartedService() {
        AudioDownloadTest.runService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    static void idleFor(long millis) {
        // Advances the main looper's clock and runs every task due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    CharSequence notificationAction() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is the player's notification; its first action is the play/pause
        // toggle, and null means no notification is showing.
        Notification notification = shadowOf(nm).getNotification(1);
        return notification == null ? null : notification.actions[0].title;
    }

    @Test
    public void playPauseResumeSeekAndStopChapterAudio() {
        // 265000 ms is shown as 4:25.
        media(String.format(URL, 1, 1), 265000);
        MainNewActivity activity = startWithAudioFrom(URL);
        AudioView view = audioView(activity);
        AudioButton play = view.findViewById(R.id.audioPlay);
        SeekBar seekBar = view.findViewById(R.id.music_progress);
        TextView time = view.findViewById(R.id.music_duration);

        play.performClick();
        assertTrue(play.isShowingPause());
        runStartedService();
        // Status 2 is the one seen while playing, 3 after a pause, 1 while preparing and 0 when
        // stopped.
        assertEquals(2, player.playerStatus);
        assertEquals(String.format(URL, 1, 1), player.audioUrl);
        assertFalse(play.isSpinning());
        assertEquals("Pause", notificationAction());

        idleFor(20100);
        // After 20100 ms the label shows 0:20, and progress is 100 * 20000 / 265000 = 7 with
        // integer division.
        assertEquals("0:20/4:25", time.getText().toString());
        assertEquals(100 * 20000 / 265000, seekBar.getProgress());
        String js = shadowOf(activity.<WebView>findViewById(R.id.verse_web_view)).getLastEvaluatedJavascript();
        // At 20 s the third verse is highlighted, matching the start times checked in
        // theVerseMarkedFollowsTheStartTimes.
        assertTrue(js, js.contains("getElementById('kjv_3')"));

        play.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, player.playerStatus);
        assertFalse(play.isShowingPause());
        assertEquals("Play", notificationAction());

        // the notification's play button resumes
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs the intent saved in the action's PendingIntent, as a tap on the notification button
        // would.
        AudioDownloadTest.runService(shadowOf(shadowOf(nm).getNotification(1).actions[0].actionIntent).getSavedIntent());
        assertEquals(2, player.playerStatus);
        assertTrue(play.isShowingPause());

        seekBar.setProgress(50);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // 50% of 265000 ms is 132500 ms, so 600 ms later the label reads about 2:13 and starts
        // with "2:1".
        idleFor(600);
        assertTrue(time.getText().toString(), time.getText().toString().startsWith("2:1"));

        view.findViewById(R.id.audioStop).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, player.playerStatus);
        assertFalse(play.isShowingPause());
        // Stopping removes the notification.
        assertEquals(null, notificationAction());
    }

    @Test
    public void completionMovesOnToTheNextChapterPlayingItsLocalFile() throws Exception {
        // A 3000 ms chapter ends within the 3100 ms idled below.
        media(String.format(URL, 1, 1), 3000);
        File local = new File(AudioLink.getLocalFilePath(app), "bible_1_2_kjv.mp3");
        Files.write(local.toPath(), new byte[]{'I', 'D', '3', 0});
        // The downloaded file for chapter 2 gets its own media info, keyed by its absolute path.
        media(local.getAbsolutePath(), 3000);
        MainNewActivity activity = startWithAudioFrom(URL);

        audioView(activity).findViewById(R.id.audioPlay).performClick();
        runStartedService();
        idleFor(3100);

        assertEquals("2", ((Toolbar) activity.findViewById(R.id.toolBar)).getSubtitle().toString());
        assertEquals(2, VerseManager.chapterId);
        // The next chapter plays from the local file rather than from the URL template.
        assertEquals(local.getAbsolutePath(), player.audioUrl);
        assertEquals(2, player.playerStatus);
        assertTrue(((AudioButton) audioView(activity).findViewById(R.id.audioPlay)).isShowingPause());
        assertNotEquals("Open Interstitial Ad Error", ShadowToast.getTextOfLatestToast());

        // with repeat on the chapter plays again
        app.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit().putBoolean("audio_repeat", true).commit();
        idleFor(3100);
        assertEquals(2, VerseManager.chapterId);
        assertEquals(2, player.playerStatus);
    }

    @Test
    public void unplayableAudioEndsIdleWithTheErrorShown() {
        // Setting the source throws, so playback never starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(String.format(URL, 1, 1)), new java.io.IOException("no audio"));
        MainNewActivity activity = startWithAudioFrom(URL);
        AudioButton play = audioView(activity).findViewById(R.id.audioPlay);
        play.performClick();
        runStartedService();
        assertEquals(0, player.playerStatus);
        assertFalse(play.isShowingPause());
        assertFalse(play.isSpinning());
    }

    @Test
    public void aTapWhileTheStreamPreparesCancelsItAndTheButtonStandsStill() {
        // A 5000 ms preparation delay keeps the player preparing (status 1) after the service
        // runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(String.format(URL, 1, 1)), new ShadowMediaPlayer.MediaInfo(265000, 5000));
        AudioButton play = audioView(startWithAudioFrom(URL)).findViewById(R.id.audioPlay);
        play.performClick();
        runStartedService();
        assertEquals(1, player.playerStatus);
        assertTrue(play.isSpinning());
        // A tap while preparing cancels back to status 0 instead of toggling to pause.
        play.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, player.playerStatus);
        assertFalse(play.isShowingPause());
        assertFalse(play.isSpinning());
    }

    @Test
    public void theVerseMarkedFollowsTheStartTimes() {
        MainNewActivity activity = startWithAudioFrom(URL);
        VerseManager verseManager = activity.getVerseManager();
        // The index is static, so it is reset before the checks.
        VerseManager.lastAudioIndex = -1;
        WebView webView = activity.findViewById(R.id.verse_web_view);

        // 3000 ms comes before the first verse's start time, so nothing is marked.
        verseManager.processAudioProgress(3000, "kjv");
        assertEquals(-1, VerseManager.lastAudioIndex);
        verseManager.processAudioProgress(4000, "kjv");
        assertEquals(1, VerseManager.lastAudioIndex);
        verseManager.processAudioProgress(20000, "kjv");
        assertEquals(3, VerseManager.lastAudioIndex);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("getElementById('kjv_3')"));
        // 259645 ms is at or after the last start time and marks verse 31.
        verseManager.processAudioProgress(259645, "kjv");
        assertEquals(31, VerseManager.lastAudioIndex);

        VerseManager.selectChapter(activity, 1, 2);
        verseManager.processAudioProgress(20000, "kjv");
        // After the switch to chapter 1:2, a 20000 ms report leaves the marked index at 31.
        assertEquals(31, VerseManager.lastAudioIndex);
    }
}
