package com.jalbeza.audio;

import android.content.Context;

/**
 * The playback notification with its play / pause control.
 */
public class MediaNotificationManager {
    private static MediaNotificationManager instance;

    public static synchronized MediaNotificationManager getInstance(boolean create) {
        if (instance == null) {
            instance = new MediaNotificationManager();
        }
        return instance;
    }

    public void updatePlayButton(Context context, boolean showPlay) {
    }
}
