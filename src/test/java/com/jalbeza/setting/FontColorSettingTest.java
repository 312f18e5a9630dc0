/*
 * Checks that a text size and colours chosen in FontColorSettingActivity reach the main screen's
 * verse page when that screen gets its result back, and that choosing a theme recreates
 * MainNewActivity with the new theme colours.
 */
package com.jalbeza.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;

import com.jalbeza.bible.BibleVersionTest;
import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.R;
import com.jalbeza.util.ColorMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class FontColorSettingTest {

    /** ColorMap is a process-wide singleton: start and end with a fresh one, free of other tests' screens. */
    @Before
    @After
    public void forgetColorMap() throws Exception {
        // The static field named instance is set to null through reflection, so the next use
        // builds a new map.
        Field instance = ColorMap.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void textSizeAndColoursApplyOnReturnAndThemeRecreatesScreens() {
        MainNewActivity main = Robolectric.buildActivity(MainNewActivity.class).setup().get();
        // Lets the main screen finish its first load before the menu is used.
        ShadowLooper.idleMainLooper();
        shadowOf(main).clickMenuItem(R.id.menu_background);
        // The intent started for a result is reused to build the setting screen, so it gets the
        // same extras.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        FontColorSettingActivity setting = Robolectric.buildActivity(FontColorSettingActivity.class, request).setup().get();
        View screen = setting.getWindow().getDecorView();
        // Size 18 is the one checked when the screen opens.
        assertTrue(BibleVersionTest.find(screen, RadioButton.class, "18").isChecked());
        BibleVersionTest.find(screen, RadioButton.class, "26").performClick();
        BibleVersionTest.find(screen, RadioButton.class, "White on black").performClick();
        shadowOf(setting).clickMenuItem(R.id.back);
        assertTrue(setting.isFinishing());
        // The result is RESULT_CANCELED with no data, yet the page is rebuilt with the new
        // settings, so the main screen reloads on any return.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        String page = shadowOf((WebView) main.findViewById(R.id.verse_web_view)).getLastLoadDataWithBaseURL().data;
        // The page's CSS now carries the dark colours and the 26px font.
        assertTrue(page.contains("background-color:#121212}body{color:#E0E0E0;font-size:26px}"));

        // A second setting screen, built without the request intent, is used only to change the
        // theme.
        screen = Robolectric.buildActivity(FontColorSettingActivity.class).setup().get().getWindow().getDecorView();
        BibleVersionTest.find(screen, RadioButton.class, "Brown").performClick();
        // Idling runs the recreation, after which MainNewActivity.app is a new instance.
        ShadowLooper.idleMainLooper();
        MainNewActivity recreated = MainNewActivity.app;
        assertNotSame(main, recreated);
        TypedValue primary = new TypedValue();
        recreated.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
        // The recreated theme's colorPrimary and the window's status bar colour take the chosen
        // theme's values.
        assertEquals(0xFF795548, primary.data);
        assertEquals(0xFF5D4037, recreated.getWindow().getStatusBarColor());
    }
}
