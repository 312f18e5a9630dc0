/*
 * Keeps one shared instance, made on the first getInstance call and tied to the application's
 * preferences. Reads always go to the preferences, so every caller sees the last stored colour.
 * setThemeColor writes the colour and then notifies the registered listeners in the order they
 * were added, and getAppThemeResource maps the colour to its style.
 */
package com.jalbeza.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalbeza.bible.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The theme colour, stored in the "BIBLE" preferences as "theme_color", and the app theme that
 * goes with it. Listeners hear of every change.
 */
public class ColorMap {
    /**
     * Parallel to THEMES: the colour at each index selects the style at the same index.
     */
    public static final int[] THEME_COLORS = {0xFF3F51B5, 0xFF795548};
    private static final int[] THEMES = {R.style.AppTheme_Light, R.style.AppTheme_Brown};

    public interface OnThemeColorChangeListener {
        void onThemeColorChange(int themeColor);
    }

    private static ColorMap instance;
    private final SharedPreferences preferences;
    private final List<OnThemeColorChangeListener> listeners = new ArrayList<>();

    private ColorMap(Context context) {
        // The application context is used so that the long-lived instance holds no activity.
        preferences = context.getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
    }

    public static synchronized ColorMap getInstance(Context context) {
        if (instance == null) {
            instance = new ColorMap(context);
        }
        return instance;
    }

    public int getThemeColor() {
        return preferences.getInt("theme_color", THEME_COLORS[0]);
    }

    public int getAppThemeResource() {
        int color = getThemeColor();
        for (int i = 0; i < THEME_COLORS.length; i++) {
            if (THEME_COLORS[i] == color) {
                return THEMES[i];
            }
        }
        // A stored colour that is not in THEME_COLORS falls back to the first theme.
        return THEMES[0];
    }

    /**
     * Stores the colour and tells the listeners, when it differs from the current one.
     */
    public void setThemeColor(int themeColor) {
        if (themeColor == getThemeColor()) {
            return;
        }
        // apply writes to disk asynchronously, but later reads from the same preferences already
        // see the new value, so the listeners and getAppThemeResource get the new colour.
        preferences.edit().putInt("theme_color", themeColor).apply();
        // The listeners are called on a copy of the list, so a listener may remove itself during
        // the callback without breaking the loop.
        for (OnThemeColorChangeListener listener : new ArrayList<>(listeners)) {
            listener.onThemeColorChange(themeColor);
        }
    }

    /**
     * Listeners are held until they are removed, and a listener added twice is called twice.
     */
    public void addOnThemeColorChangeListener(OnThemeColorChangeListener listener) {
        listeners.add(listener);
    }

    public void removeOnThemeColorChangeListener(OnThemeColorChangeListener listener) {
        listeners.remove(listener);
    }
}
