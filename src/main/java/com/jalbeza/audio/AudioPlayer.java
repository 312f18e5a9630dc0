package com.jalbeza.audio;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The one audio player. playerStatus: 0 idle, 1 preparing, 2 playing, 3 paused.
 */
public class AudioPlayer {
    private static final AudioPlayer instance = new AudioPlayer();
    public int playerStatus = 0;
    public String audioUrl;
    public int repeatMode;
    public int startPlayTime;
    private final Map<String, Object> params = new HashMap<>();

    public static AudioPlayer getInstance() {
        return instance;
    }

    public Object getParam(String key) {
        return params.get(key);
    }

    public boolean isPlaying() {
        return playerStatus == 2;
    }

    public void play(Context context) {
    }

    public void pause() {
    }

    public void stop() {
    }

    public void resetMediaPlayer() {
    }

    public void seekTo(double fraction) {
    }
}
