/*
 * Builds and posts the single playback notification from the shared AudioPlayer's state: whether
 * it plays, and its bibleCode, bookId and chapterId params. One lazily created instance is shared
 * through getInstance, and callers invoke updatePlayButton whenever playback changes. The
 * notification's button sends a play or pause intent to AudioPlayService. A tap on the
 * notification body opens MainNewActivity.
 */
package com.jalbeza.audio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.R;

/**
 * The playback notification with its play / pause control.
 */
public class MediaNotificationManager {
    private static final String CHANNEL_ID = "audio";
    /**
     * One fixed id, so each update replaces the notification already shown and cancel removes that
     * same one.
     */
    private static final int NOTIFICATION_ID = 1;
    private static MediaNotificationManager instance;

    /**
     * Creates the instance on the first call and returns it on every call; synchronized on the
     * class so concurrent first calls still share one instance.
     */
    public static synchronized MediaNotificationManager getInstance(boolean create) {
        if (instance == null) {
            instance = new MediaNotificationManager();
        }
        return instance;
    }

    /**
     * Shows the notification, its button following the player: pause while playing, play
     * otherwise, each handed to AudioPlayService. With show false the notification is removed.
     */
    public void updatePlayButton(Context context, boolean show) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!show) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        // Notification channels exist from Android O on, and a notification posted to an unknown
        // channel is not shown there, so the channel is registered before each post; low
        // importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        AudioPlayer player = AudioPlayer.getInstance();
        boolean playing = player.isPlaying();
        // The title names the chapter the player holds: a book name of Genesis with chapterId 3
        // gives "Genesis 3", and a null book name falls back to the app name.
        String bookName = AudioLink.getBookNameByBookId((String) player.getParam("bibleCode"), (int) player.getParam("bookId"));
        // The action is the opposite of the current state: a playing player gets a "pause" intent,
        // a paused one a "play" intent.
        Intent action = new Intent(context, AudioPlayService.class).setAction(playing ? "pause" : "play");
        Intent open = new Intent(context, MainNewActivity.class);
        // FLAG_UPDATE_CURRENT refreshes a matching earlier PendingIntent with this intent's
        // contents; FLAG_IMMUTABLE declares the mutability that newer Android versions require.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // setOngoing(playing) keeps the notification from being swiped away only while audio
        // plays.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(bookName == null ? context.getString(R.string.app_name) : bookName + " " + player.getParam("chapterId"))
                .setContentIntent(PendingIntent.getActivity(context, 0, open, flags))
                .setOngoing(playing)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        context.getString(playing ? R.string.pause : R.string.play),
                        PendingIntent.getService(context, 0, action, flags));
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
