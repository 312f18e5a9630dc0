/*
 * Holds static audio-type constants and a shared flag, plus the server address, which is read from
 * the "BIBLE" preferences on every call.
 */
package com.jalbeza.setting;

import android.content.Context;

/**
 * App-wide settings.
 */
public class BibleConfig {
    public static final int AUDIO_TYPE_AUDIO = 0;
    public static final int AUDIO_TYPE_TTS = 1;
    /** when true, books are identified by the first bible's book numbers instead of positions */
    public static boolean useBookNumber = false;

    /**
     * The forum and account server: the "server_url" setting, so that runs can point the app at
     * another server.
     */
    public static String getServerUrl(Context context) {
        // Because the setting is read on every call, a changed setting takes effect on the next
        // request. The built-in address is used when none is stored.
        return context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE)
                .getString("server_url", "https://www.bibleapp.example");
    }
}
