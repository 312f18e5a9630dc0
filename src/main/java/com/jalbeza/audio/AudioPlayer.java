/*
 * Wraps one MediaPlayer in a singleton driven by AudioPlayService and its own MediaPlayer
 * callbacks. startPlay releases any previous player, records book, chapter and bible in params,
 * and prepares asynchronously. onPrepared marks the player paused and calls play, which starts it
 * and begins a half-second progress loop on the main looper. Completion either repeats the chapter
 * or moves on through AudioLink, and errors release the player. Every broadcast carries the
 * params, and only startPlay sets the context that send and the notification use, so startPlay
 * must have run before any status is sent.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The one audio player. playerStatus: 0 idle, 1 preparing, 2 playing, 3 paused. Each change is
 * announced as a "com.jalbeza.audio" broadcast whose status names the handler of
 * BroadcastManager and ForumFragment.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {
    private static final AudioPlayer instance = new AudioPlayer();
    public int playerStatus = 0;
    public String audioUrl;
    public int repeatMode;
    public int startPlayTime;
    /** with repeat mode 2 (one verse), playback goes back to startPlayTime here */
    public int endPlayTime;
    /**
     * Holds bookId, chapterId and bibleCode of the current audio; statusIntent copies them into
     * every broadcast.
     */
    private final Map<String, Object> params = new HashMap<>();
    private MediaPlayer mediaPlayer;
    private Context context;
    /**
     * Tied to the main looper, so progressTask runs on the main thread whatever thread posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            sendProgress();
        }
    };

    public static AudioPlayer getInstance() {
        return instance;
    }

    public Object getParam(String key) {
        return params.get(key);
    }

    public boolean isPlaying() {
        return playerStatus == 2;
    }

    /**
     * Starts the chapter (or forum audio) at url from startPlayTime; url is a local file or a
     * stream.
     */
    public void startPlay(Context context, String url, int bookId, int chapterId, String bibleCode) {
        // Releasing first stops the old player's progress loop, and its callbacks can no longer
        // reach this object through the new player.
        resetMediaPlayer();
        this.context = context.getApplicationContext();
        audioUrl = url;
        params.put("bookId", bookId);
        params.put("chapterId", chapterId);
        params.put("bibleCode", bibleCode);
        playerStatus = 1;
        send(statusIntent("onAudioStart"));
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setDataSource(url);
            // Returns at once; onPrepared or onError follows later.
            mediaPlayer.prepareAsync();
        } catch (Throwable e) {
            Log.e("jalbeza", "audio " + url, e);
            // error releases the half-built player and broadcasts onAudioError.
            error(e.getMessage());
        }
    }

    /**
     * Starts a prepared or paused player, at startPlayTime when one is set.
     */
    public void play(Context context) {
        // Calls while idle or preparing are ignored. onPrepared sets status 3 first so that its
        // own call passes.
        if (mediaPlayer == null || (playerStatus != 2 && playerStatus != 3)) {
            return;
        }
        // startPlayTime is kept, so every resume also seeks to it: with 12000 set, each play
        // starts at 12 s.
        if (startPlayTime > 0) {
            mediaPlayer.seekTo(startPlayTime);
        }
        mediaPlayer.start();
        playerStatus = 2;
        Intent intent = statusIntent("onAudioStartPlay");
        intent.putExtra("duration", mediaPlayer.getDuration());
        send(intent);
        MediaNotificationManager.getInstance(true).updatePlayButton(context, true);
        // Removing any pending run before posting keeps a single progress loop running.
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    public void pause() {
        if (playerStatus != 2) {
            return;
        }
        mediaPlayer.pause();
        playerStatus = 3;
        handler.removeCallbacks(progressTask);
        send(statusIntent("onAudioPause"));
        MediaNotificationManager.getInstance(false).updatePlayButton(context, true);
    }

    public void stop() {
        // Releases first, then broadcasts only when an earlier startPlay has set the context.
        resetMediaPlayer();
        if (context != null) {
            send(statusIntent("onAudioStop"));
            MediaNotificationManager.getInstance(false).updatePlayButton(context, false);
        }
    }

    /**
     * Releases the player without telling anyone; the status goes back to idle.
     */
    public void resetMediaPlayer() {
        handler.removeCallbacks(progressTask);
        playerStatus = 0;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void seekTo(double fraction) {
        if (mediaPlayer != null && (playerStatus == 2 || playerStatus == 3)) {
            // fraction is a share of the duration: 0.25 of a 200000 ms track seeks to 50000 ms.
            mediaPlayer.seekTo((int) (mediaPlayer.getDuration() * fraction));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        playerStatus = 3;
        play(context);
    }

    /**
     * With "audio_repeat" on, the chapter plays again; otherwise the next chapter (the next book's
     * first after a book's last) plays, and onAudioCompletion names it so the screen moves on.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progressTask);
        // These params still belong to the chapter that just finished.
        int bookId = (int) params.get("bookId");
        int chapterId = (int) params.get("chapterId");
        String bibleCode = (String) params.get("bibleCode");
        if (context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getBoolean("audio_repeat", false)) {
            // In repeat mode, onAudioCompletion carries the same book and chapter, so the screen
            // stays where it is.
            send(statusIntent("onAudioCompletion"));
            playerStatus = 3;
            // Clearing startPlayTime keeps play from seeking away from the start.
            startPlayTime = 0;
            mediaPlayer.seekTo(0);
            play(context);
            return;
        }
        playerStatus = 0;
        MediaNotificationManager.getInstance(false).updatePlayButton(context, false);
        // Null at the end of the last book or for an unknown bible. The completion then names the
        // same chapter, and playback stays stopped.
        int[] next = AudioLink.getNextChapter(bibleCode, bookId, chapterId);
        if (next != null) {
            bookId = next[0];
            chapterId = next[1];
        }
        Intent intent = statusIntent("onAudioCompletion");
        intent.putExtra("bookId", bookId);
        intent.putExtra("chapterId", chapterId);
        send(intent);
        if (next != null) {
            // A downloaded file is preferred over streaming, as in AudioPlayService.
            File file = new File(AudioLink.getLocalFilePath(context), AudioUtil.getAudioFileName(bibleCode, bookId, chapterId));
            String url = file.exists() ? file.getAbsolutePath() : AudioUtil.getAudioUrl(context, bibleCode, bookId, chapterId);
            startPlayTime = 0;
            startPlay(context, url, bookId, chapterId, bibleCode);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        error("audio error:" + what + "," + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Intent intent = statusIntent("onBufferProgress");
        intent.putExtra("percent", percent);
        send(intent);
    }

    void error(String message) {
        resetMediaPlayer();
        Intent intent = statusIntent("onAudioError");
        intent.putExtra("errorMessage", message);
        intent.putExtra("error", message);
        send(intent);
        MediaNotificationManager.getInstance(false).updatePlayButton(context, false);
    }

    /**
     * Every half second while playing: the position for the seek bar, the time text and the verse
     * being read; in repeat mode 2 the verse starts again at endPlayTime.
     */
    void sendProgress() {
        if (playerStatus != 2) {
            return;
        }
        int position = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();
        // An endPlayTime of 0 turns the loop off. With start 30000, end 45000 and position 45200,
        // playback goes back to 30000.
        if (repeatMode == 2 && endPlayTime > 0 && position >= endPlayTime) {
            mediaPlayer.seekTo(startPlayTime);
            position = startPlayTime;
        }
        Intent intent = statusIntent("onAudioProgress");
        intent.putExtra("currentPosition", position);
        intent.putExtra("duration", duration);
        // 100L keeps position × 100 in long arithmetic, so it cannot overflow an int on long
        // tracks.
        intent.putExtra("percent", duration > 0 ? (int) (position * 100L / duration) : 0);
        // Minutes wrap every hour and seconds are not zero-padded: 125000 ms shows as "2:5".
        intent.putExtra("duration_string", position / 60000 % 60 + ":" + position / 1000 % 60
                + "/" + duration / 60000 % 60 + ":" + duration / 1000 % 60);
        send(intent);
        // Reschedules itself; the loop ends on the first run after the status leaves playing.
        handler.postDelayed(progressTask, 500);
    }

    Intent statusIntent(String status) {
        Intent intent = new Intent("com.jalbeza.audio");
        intent.putExtra("status", status);
        intent.putExtra("bookId", (int) params.get("bookId"));
        intent.putExtra("chapterId", (int) params.get("chapterId"));
        intent.putExtra("bibleCode", (String) params.get("bibleCode"));
        return intent;
    }

    void send(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
