package com.jalbeza.audio;

import android.content.Context;

import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.Util;

/**
 * Audio settings taken from the build at start.
 */
public class AudioUtil {

    public static void initConfig(Context context) {
        BibleConfig.useBookNumber = Util.getBoolConfigValue("USE_BOOK_NUMBER");
    }
}
