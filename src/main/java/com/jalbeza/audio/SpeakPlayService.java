package com.jalbeza.audio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Reads the shown chapter aloud with text-to-speech.
 */
public class SpeakPlayService extends Service {
    public static String bibleCode;

    public static void setSpeedAndPitch(Context context) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
