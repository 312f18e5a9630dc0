package com.jalbeza.audio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays chapter and forum audio and downloads audio files and bible databases.
 */
public class AudioPlayService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
