/*
 * Runs a started service that loads one chapter's verses through VerseManager.readVerses and
 * queues each as a text-to-speech utterance whose id is the verse number. Callers set the static
 * bibleCode, speed and pitch before starting it. onStartCommand snapshots the code, and onInit,
 * called once the engine is ready, applies language, rate and pitch and queues the verses.
 * Progress goes out as local broadcasts on the "com.jalbeza.audio" action: onScrollToVerse for
 * each verse started, and onSpeakStop from onDestroy, which every stopSelf path reaches.
 */
package com.jalbeza.audio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.bible.VerseManager;
import com.jalbeza.dto.BookItem;

import java.util.List;
import java.util.Locale;

/**
 * Reads the shown chapter aloud with text-to-speech, verse by verse, in the bible's locale at
 * the speed and pitch of the voice settings; stopping (or the end of the chapter) is announced as
 * onSpeakStop.
 */
public class SpeakPlayService extends Service implements TextToSpeech.OnInitListener {
    public static String bibleCode;
    public static float speed = 1f;
    public static float pitch = 1f;
    /**
     * True from onStartCommand until onDestroy, readable by other code as the running state.
     */
    public static boolean isSpeaking;
    private TextToSpeech textToSpeech;
    private List<Object[]> verses;
    /**
     * The code this reading uses, copied from bibleCode at start so that a later change to the
     * static field does not alter the running reading's language or its stop broadcast.
     */
    private String speakCode;

    /**
     * Takes the speed and pitch stored by VoiceSettingActivity.
     */
    public static void setSpeedAndPitch(Context context) {
        SharedPreferences sp = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        // Both default to 1f, the normal rate and pitch, when nothing is stored; new values take
        // effect at the next onInit, not in a reading already running.
        speed = sp.getFloat("tts_speed", 1f);
        pitch = sp.getFloat("tts_pitch", 1f);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new start replaces any reading in progress: the old engine is shut down before a new
        // one is created, which also drops its queued verses.
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        speakCode = bibleCode;
        // Missing extras fall back to book 1, chapter 1; the verses must be loaded here because
        // onInit reads them.
        verses = VerseManager.readVerses(speakCode, intent.getIntExtra("bookId", 1), intent.getIntExtra("chapterId", 1));
        isSpeaking = true;
        // The engine starts asynchronously and calls onInit on this service when ready.
        textToSpeech = new TextToSpeech(this, this);
        return START_NOT_STICKY;
    }

    @Override
    public void onInit(int status) {
        // A failed engine or a chapter without verses ends the service at once, which still sends
        // onSpeakStop.
        if (status != TextToSpeech.SUCCESS || verses.isEmpty()) {
            stopSelf();
            return;
        }
        BookItem bible = AudioLink.bibleMap.get(speakCode);
        if (bible != null && bible.getLocale() != null) {
            textToSpeech.setLanguage(Locale.forLanguageTag(bible.getLocale()));
        }
        textToSpeech.setSpeechRate(speed);
        textToSpeech.setPitch(pitch);
        // The last verse's id marks the end of the chapter: with verses 1 to 31 it is "31", and
        // finishing that utterance stops the service.
        final String lastId = String.valueOf(verses.get(verses.size() - 1)[0]);
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                // the utterance id is the verse number: the page follows the reading
                Intent intent = new Intent("com.jalbeza.audio");
                intent.putExtra("status", "onScrollToVerse");
                intent.putExtra("verseId", Integer.parseInt(utteranceId));
                intent.putExtra("bibleCode", speakCode);
                LocalBroadcastManager.getInstance(SpeakPlayService.this).sendBroadcast(intent);
            }

            @Override
            public void onDone(String utteranceId) {
                if (lastId.equals(utteranceId)) {
                    stopSelf();
                }
            }

            @Override
            public void onError(String utteranceId) {
                // Any failed utterance ends the whole reading rather than skipping the verse.
                stopSelf();
            }
        });
        for (Object[] verse : verses) {
            // QUEUE_ADD appends, so the verses play one after another in list order, which is
            // ascending verse number; each utterance id is the verse number as text.
            textToSpeech.speak((String) verse[1], TextToSpeech.QUEUE_ADD, null, String.valueOf(verse[0]));
        }
    }

    @Override
    public void onDestroy() {
        // stop drops queued utterances before shutdown releases the engine.
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        isSpeaking = false;
        Intent intent = new Intent("com.jalbeza.audio");
        intent.putExtra("status", "onSpeakStop");
        intent.putExtra("bibleCode", speakCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
