package com.jalbeza.audio;

import android.content.Context;

import com.jalbeza.dto.BookItem;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.Util;

/**
 * Audio settings taken from the build at start.
 */
public class AudioUtil {

    public static void initConfig(Context context) {
        BibleConfig.useBookNumber = Util.getBoolConfigValue("USE_BOOK_NUMBER");
    }

    /**
     * The chapter's audio URL from the bible's config "audio_url", or from the "audio_url_<code>"
     * setting when there is one, so that runs can take the audio from another server; null for a
     * bible without audio.
     */
    public static String getAudioUrl(Context context, String bibleCode, int bookId, int chapterId) {
        BookItem bible = AudioLink.bibleMap.get(bibleCode);
        String url = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE)
                .getString("audio_url_" + bibleCode, bible == null ? null : bible.getAudioUrl());
        return url == null ? null : String.format(url, bookId, chapterId);
    }
}
