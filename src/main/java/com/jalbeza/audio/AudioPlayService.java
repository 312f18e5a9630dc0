/*
 * Hands each start command to the shared AudioPlayer or TaskRunner singleton and relays their
 * results as local broadcasts. Player state goes out under "com.jalbeza.audio", chapter downloads
 * under the same action with status onDownloadStatus, and database downloads under
 * "com.jalbeza.database.download". Book, chapter and bible code are read from every intent up
 * front, defaulting to 0 and null, and each branch uses only the extras it needs. The service
 * keeps no state of its own, and START_NOT_STICKY keeps the system from recreating it after it is
 * killed.
 */
package com.jalbeza.audio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.util.TaskRunner;

import java.io.File;

/**
 * Plays chapter and forum audio and downloads audio files and bible databases.
 * Actions: "audio" (AudioView.startPlayAudio), "play" / "pause" (the notification), "download"
 * (a chapter's audio file) and "downloadDatabase" (a bible's zipped database).
 */
public class AudioPlayService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        AudioPlayer player = AudioPlayer.getInstance();
        int bookId = intent.getIntExtra("bookId", 0);
        int chapterId = intent.getIntExtra("chapterId", 0);
        String bibleCode = intent.getStringExtra("bibleCode");
        if ("audio".equals(action)) {
            // These are stored before starting, so that play and sendProgress see them, including
            // when the player keeps its chapter.
            player.repeatMode = intent.getIntExtra("repeatMode", 0);
            player.startPlayTime = intent.getIntExtra("startPlayTime", 0);
            player.endPlayTime = intent.getIntExtra("endPlayTime", 0);
            String fileName = intent.getStringExtra("fileName");
            if (fileName == null) {
                // the player keeps its chapter
                player.play(this);
            } else {
                File file = new File(intent.getStringExtra("filePath"), fileName);
                // A downloaded copy is preferred; otherwise the player streams from downloadUrl.
                String url = file.exists() ? file.getAbsolutePath() : intent.getStringExtra("downloadUrl");
                player.startPlay(this, url, bookId, chapterId, bibleCode);
            }
        } else if ("play".equals(action)) {
            player.play(this);
        } else if ("pause".equals(action)) {
            // Besides the onAudioPause the player sends, an onAudioStop with the current bible
            // code goes out, so receivers that handle stop also see a pause from the notification.
            player.pause();
            Intent stop = new Intent("com.jalbeza.audio");
            stop.putExtra("status", "onAudioStop");
            stop.putExtra("bibleCode", (String) player.getParam("bibleCode"));
            LocalBroadcastManager.getInstance(this).sendBroadcast(stop);
        } else if ("download".equals(action)) {
            // a chapter's file is named by the bible; forum audio (no bible code) names its own
            boolean chapter = bibleCode != null;
            download(chapter ? AudioUtil.getAudioUrl(this, bibleCode, bookId, chapterId) : intent.getStringExtra("downloadUrl"),
                    chapter ? AudioLink.getLocalFilePath(this) : intent.getStringExtra("filePath"),
                    chapter ? AudioUtil.getAudioFileName(bibleCode, bookId, chapterId) : intent.getStringExtra("fileName"), false, new DownloadListener() {
                        @Override
                        public void onDownloadStatus(Object... args) {
                            Intent status = new Intent("com.jalbeza.audio");
                            status.putExtra("status", "onDownloadStatus");
                            status.putExtra("param", args);
                            // Copies the DOWNLOAD_* code out of args as its own extra, so
                            // receivers can switch on it without unpacking param.
                            status.putExtra("download_action", (int) args[0]);
                            // The book, chapter and bible code captured from this intent tell
                            // receivers which chapter each status belongs to.
                            status.putExtra("bookId", bookId);
                            status.putExtra("chapterId", chapterId);
                            status.putExtra("bibleCode", bibleCode);
                            LocalBroadcastManager.getInstance(AudioPlayService.this).sendBroadcast(status);
                        }
                    });
        } else if ("downloadDatabase".equals(action)) {
            download(intent.getStringExtra("url"), AudioLink.getLocalFilePath(this), intent.getStringExtra("fileName"), true, new DownloadListener() {
                @Override
                public void onDownloadStatus(Object... args) {
                    Intent status = new Intent("com.jalbeza.database.download");
                    status.putExtra("param", args);
                    LocalBroadcastManager.getInstance(AudioPlayService.this).sendBroadcast(status);
                }
            });
        }
        return START_NOT_STICKY;
    }

    /**
     * Hands the file to the shared TaskRunner, into filePath; a zip is unpacked there when unZip
     * is set.
     */
    void download(String url, String filePath, String fileName, boolean unZip, DownloadListener listener) {
        TaskRunner taskRunner = TaskRunner.getInstance();
        // doInBackground reads these fields from the one shared instance, so each call replaces
        // the previous call's values and listener.
        taskRunner.setDownloadListener(listener);
        taskRunner.downloadUrl = url;
        taskRunner.filePath = filePath;
        taskRunner.fileName = fileName;
        taskRunner.needUnZip.set(unZip);
        taskRunner.doInBackground();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
