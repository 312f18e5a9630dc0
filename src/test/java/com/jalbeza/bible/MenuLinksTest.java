/*
 * Checks which intents the main menu's rate, feedback, privacy policy and speech links start. It
 * runs once with every target resolvable, then again with Robolectric checking activities, so that
 * only the browser entries the test registers resolve. Every menu tap goes through click, which
 * fires the item on the activity's shadow and pops the next started intent; a null result means
 * the tap started nothing. Messages are read back with snackbarTexts, which drains the main looper
 * and walks the window's view tree for Material snackbar text views. PurchaseAdsTest reuses
 * snackbarTexts for its own checks.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The main menu's rate, feedback, privacy policy and text-to-speech links.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuLinksTest {

    /**
     * The package id that both store links must carry; the fallback test also builds its two web
     * URLs from it.
     */
    static final String PACKAGE = "com.jalbeza.bible.burmese";

    /** The texts of the snackbars shown in the activity's window. */
    static List<String> snackbarTexts(Activity activity) {
        // Idling first runs any posted snackbar show, so a message from a tap just made is already
        // in the view tree when the walk starts.
        ShadowLooper.idleMainLooper();
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Depth-first walk over the view tree: a view is checked against the snackbar text id and, if
     * it is a group, its children are visited as well, so texts are added in tree order.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * The intent is popped, not peeked, so each call sees only what its own tap started; null
     * means the tap started nothing.
     */
    private static Intent click(MainNewActivity activity, int id) {
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(id);
        return shadow.getNextStartedActivity();
    }

    @Test
    public void menuLinksOpenStoreMailPolicyAndSpeechSettings() {
        // All five taps run on one activity, and because click pops each intent, no earlier link
        // can answer a later assertion.
        MainNewActivity activity = MainStartTest.start();

        Intent rate = click(activity, R.id.menu_rate);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + PACKAGE, rate.getDataString());

        Intent mail = click(activity, R.id.menu_feedback);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // Only the encoded subject query is checked, through contains, so the recipient part of
        // the mailto URI is not fixed by this test.
        assertTrue(mail.getDataString().contains("?subject=" + Uri.encode(activity.getString(R.string.suggestion_email_subject))));

        Intent policy = click(activity, R.id.privacy_policy);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("http://www.bibleapp.example/bible/privacy_policy.html", policy.getDataString());

        Intent tts = click(activity, R.id.menu_tts_setting);
        assertEquals("market://details?id=com.google.android.tts", tts.getDataString());

        Intent engine = click(activity, R.id.menu_tts_engine);
        assertEquals("com.android.settings.TTS_SETTINGS", engine.getAction());
    }

    /** With no app for the market links the web pages open; the others show a message. */
    @Test
    public void withoutAnAppTheStoreLinksFallBackToTheWebAndTheOthersShowAMessage() {
        MainNewActivity activity = MainStartTest.start();
        // With checkActivities on, starting an intent that no activity resolves raises
        // ActivityNotFoundException instead of being recorded. The loop below gives a browser only
        // to the two https store URLs, so these are the only links that can still open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String rateWeb = "https://play.google.com/store/apps/details?id=" + PACKAGE;
        String ttsWeb = "https://play.google.com/store/apps/details?id=com.google.android.tts";
        for (String url : new String[]{rateWeb, ttsWeb}) {
            // A minimal match for the registered intent: an ActivityInfo carrying just a package
            // and a class name.
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "browser";
            browser.activityInfo.name = "Browser";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        }

        // The market URIs now resolve to nothing, so rate and speech settings must fall back to
        // the https store page for the same package id. Feedback, with no mail app, starts nothing
        // at all.
        assertEquals(rateWeb, click(activity, R.id.menu_rate).getDataString());
        assertEquals(ttsWeb, click(activity, R.id.menu_tts_setting).getDataString());
        assertNull(click(activity, R.id.menu_feedback));

        // No browser is registered for the privacy page's http URL, so nothing starts; the last
        // collected snackbar must begin with "Error:". The whole list is passed as the failure
        // message, so a failure shows every text.
        assertNull(click(activity, R.id.privacy_policy));
        List<String> shown = snackbarTexts(activity);
        assertTrue(shown.toString(), shown.get(shown.size() - 1).startsWith("Error:"));
        // The speech-engine settings action is unresolved as well; it shows the google_tts_toast
        // text as a snackbar rather than the error message.
        assertNull(click(activity, R.id.menu_tts_engine));
        assertTrue(snackbarTexts(activity).contains(activity.getString(R.string.google_tts_toast)));
    }
}
