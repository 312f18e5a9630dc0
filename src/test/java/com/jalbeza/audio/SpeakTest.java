/*
 * Robolectric tests of reading a chapter aloud. The audio bar's play button starts the speech
 * service, the shadow TextToSpeech records every utterance and the language, and a second click
 * tears both down. The tests also cover the service's own stop after the last verse, and the voice
 * settings screen, whose speed and pitch come back into the service's static fields. Each test
 * writes bible codes into the "BIBLE" preferences before building the main activity, because the
 * activity reads them during setup.
 */
package com.jalbeza.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.R;
import com.jalbeza.setting.VoiceSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SpeakTest {
    /**
     * Application context shared by the tests; its "BIBLE" preferences hold the bible slots, which
     * are written before any activity starts.
     */
    final Context app = RuntimeEnvironment.getApplication();

    /**
     * Makes lsg the first bible, then builds and sets up the main activity. commit() is used
     * rather than apply() so the value is stored before setup reads it, and idling the main looper
     * lets posted start-up work finish.
     */
    ActivityController<MainNewActivity> startWithFrenchBible() {
        app.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit().putString("first_bible_code", "lsg").commit();
        ActivityController<MainNewActivity> controller = Robolectric.buildActivity(MainNewActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @Test
    public void theSpeakButtonReadsTheChapterAloudFollowedByThePageAndStops() {
        // Only the second slot is set, so the first keeps its default and an lsg audio view is
        // added beside it; that view is then found by its tag.
        app.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit().putString("second_bible_code", "lsg").commit();
        MainNewActivity activity = Robolectric.buildActivity(MainNewActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        AudioView view = activity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_lsg");
        AudioButton play = view.findViewById(R.id.audioPlay);

        play.performClick();
        assertTrue(play.isShowingPause());
        // The click only records a service start, so the test builds the service itself from the
        // recorded intent, since Robolectric does not run started services.
        ServiceController<SpeakPlayService> service = Robolectric.buildService(SpeakPlayService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Speech begins only after the engine reports success, so init is driven by hand.
        // Thirty-one utterances are expected, one per verse, and the last matches the lsg_31
        // anchor checked below.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(31, tts.getSpokenTextList().size());
        assertTrue(tts.getSpokenTextList().get(0).startsWith("Au commencement"));
        assertEquals(Locale.FRENCH, tts.getCurrentLanguage());
        // the page scrolls to each verse as it is read, the last one last
        ShadowLooper.idleMainLooper();
        String js = shadowOf(activity.<WebView>findViewById(R.id.verse_web_view)).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("getElementById('lsg_31')"));

        // A second click means stop. The stop request is recorded, but the service is destroyed by
        // hand, and the engine is shut down and the button reset only after the looper runs.
        play.performClick();
        assertEquals(SpeakPlayService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        ShadowLooper.idleMainLooper();
        assertTrue(tts.isShutdown());
        assertFalse(play.isShowingPause());
        assertFalse(SpeakPlayService.isSpeaking);
    }

    @Test
    public void readingStopsItselfAfterTheLastVerse() {
        startWithFrenchBible();
        // Psalm 23 of the first bible; the intent carries the book and chapter ids directly
        // instead of going through the button.
        Intent intent = new Intent(app, SpeakPlayService.class).putExtra("bookId", 19).putExtra("chapterId", 23);
        ServiceController<SpeakPlayService> service = Robolectric.buildService(SpeakPlayService.class, intent).create().startCommand(0, 1);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Right after init the service has not stopped; its stop after the last verse arrives only
        // once queued main-looper work runs.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void voiceSettingsStoreSpeedAndPitchForSpeech() {
        ActivityController<MainNewActivity> main = startWithFrenchBible();
        shadowOf(main.get()).clickMenuItem(R.id.menu_audio_setting);
        // The menu item opens the settings for a result, and that recorded intent is used to build
        // the settings screen.
        Intent start = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(VoiceSettingActivity.class.getName(), start.getComponent().getClassName());
        ActivityController<VoiceSettingActivity> setting = Robolectric.buildActivity(VoiceSettingActivity.class, start).setup();
        SeekBar speed = setting.get().findViewById(R.id.tts_speed);
        SeekBar pitch = setting.get().findViewById(R.id.tts_pitch);
        // Progress 5 is the speed bar's starting position. Moving it to 10 shows a label of 1.5,
        // and pitch progress 2 is expected to become 0.7.
        assertEquals(5, speed.getProgress());
        speed.setProgress(10);
        pitch.setProgress(2);
        assertEquals("Speed: 1.5", ((TextView) setting.get().findViewById(R.id.tts_speed_label)).getText().toString());
        setting.get().finish();

        // The main activity goes through stop, a canceled result and restart as it would on a
        // device. The speed and pitch still reach the service's static fields, so they are read
        // from storage, not from the result.
        main.pause().stop();
        shadowOf(main.get()).receiveResult(start, Activity.RESULT_CANCELED, null);
        main.restart().start().resume();
        assertEquals(1.5f, SpeakPlayService.speed, 0.001f);
        assertEquals(0.7f, SpeakPlayService.pitch, 0.001f);
    }
}
