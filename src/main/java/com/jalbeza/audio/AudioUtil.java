/*
 * Builds the name and URL of a chapter's audio from the bible tables that AudioLink loads, and
 * copies one build flag into BibleConfig. AudioPlayService and AudioPlayer use getAudioFileName
 * both to check for a local copy and to name a download, so the two always agree.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalbeza.dto.BookItem;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.Util;

import net.minidev.json.JSONArray;

/**
 * Audio settings taken from the build at start.
 */
public class AudioUtil {

    public static void initConfig(Context context) {
        BibleConfig.useBookNumber = Util.getBoolConfigValue("USE_BOOK_NUMBER");
    }

    /**
     * The name of a chapter's downloaded audio file, bible_<book>_<chapter>_<code>.mp3, the form
     * AudioView's delete filter expects.
     */
    public static String getAudioFileName(String bibleCode, int bookId, int chapterId) {
        return "bible_" + bookId + "_" + chapterId + "_" + bibleCode + ".mp3";
    }

    /**
     * The chapter's audio URL from the bible's config "audio_url", or from the "audio_url_<code>"
     * setting when there is one, so that runs can take the audio from another server; null for a
     * bible without audio. The URL is a format of the book, the chapter and the audio type chosen
     * in the bible's config dialog ("audio_type_<code>", by default the first of its "audio").
     */
    public static String getAudioUrl(Context context, String bibleCode, int bookId, int chapterId) {
        BookItem bible = AudioLink.bibleMap.get(bibleCode);
        SharedPreferences sp = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        // A stored "audio_url_<code>" replaces the config URL whenever one exists.
        String url = sp.getString("audio_url_" + bibleCode, bible == null ? null : bible.getAudioUrl());
        JSONArray audio = bible == null ? null : bible.getAudioArray();
        // The type is an empty string when the bible lists no audio.
        String type = sp.getString("audio_type_" + bibleCode, audio == null || audio.isEmpty() ? "" : audio.optJSONObject(0).optString("code"));
        // The arguments are book, chapter and type in that order: a pattern "%1$d_%2$d_%3$s.mp3"
        // with book 3, chapter 7 and type "mp" gives "3_7_mp.mp3".
        return url == null ? null : String.format(url, bookId, chapterId, type);
    }
}
