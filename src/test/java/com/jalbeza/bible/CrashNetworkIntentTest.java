/*
 * Robolectric tests of the crash handler, the device info it reports, the network error snackbar,
 * and chapter selection by a new intent. The crash test calls the installed default
 * uncaught-exception handler directly and stops it with an instrumentation monitor before it can
 * exit. It then reads back the mail intent the handler started and checks its subject, bible slots
 * and stack traces.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The crash report mail, the network check message and a chapter opened by a new intent.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashNetworkIntentTest {

    /**
     * The handler ends in System.exit, so a monitor on the instrumentation throws once the mail
     * intent has been recorded: startActivity then throws out of the handler before it gets there.
     */
    @Test
    public void uncaughtExceptionBuildsTheCrashReportMail() {
        MainNewActivity activity = MainStartTest.start();
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // Any activity start now throws, so the handler is stopped at its first startActivity
        // call.
        Instrumentation.ActivityMonitor stop = new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                throw new IllegalStateException("stopped before exit");
            }
        };
        instrumentation.addMonitor(stop);
        // A wrapped cause lets the report show both the outer exception and its cause.
        Exception crash = new RuntimeException("outer", new IllegalArgumentException("inner cause"));
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            fail("the handler went past startActivity");
        } catch (IllegalStateException expected) {
            assertEquals("stopped before exit", expected.getMessage());
        } finally {
            // Removed in finally so activity starts in later tests are not blocked.
            instrumentation.removeMonitor(stop);
        }

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:developer@mail.example", mail.getDataString());
        assertEquals("com.jalbeza.bible.burmese Crash Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The report names both slots, here the default first bible and no second.
        assertTrue(body.contains("first:kjv,second:null"));
        assertTrue(body.contains("java.lang.RuntimeException: outer"));
        assertTrue(body.contains("Caused by: java.lang.IllegalArgumentException: inner cause"));
        // printStackTrace prints the cause, and the loop prints it once more on its own
        assertEquals(3, body.split("IllegalArgumentException: inner cause").length);
        assertTrue(body.contains(activity.getPhoneInfo()));
    }

    /** Screen, locale and build fields, each on its line or after a space. */
    @Test
    public void phoneInfoListsScreenLocaleAndBuild() {
        MainNewActivity activity = MainStartTest.start();
        String info = activity.getPhoneInfo();
        // The info begins with a new line, each group of fields sits on its own line, and fields
        // within a group are separated by spaces.
        assertTrue(info.startsWith("\nSCREEN_WIDTH=" + activity.getResources().getDisplayMetrics().widthPixels + " SCREEN_HEIGHT="));
        assertTrue(info.contains("\nCOUNTRY=" + java.util.Locale.getDefault().getCountry() + " LANGUAGE="));
        assertTrue(info.contains("\nSDK_INT=35\n"));
        // The version name comes last, with no trailing new line.
        assertTrue(info.endsWith("\nAPP_VERSION_NAME=1.5"));
    }

    @Test
    public void unreachableHostShowsTheNetworkError() {
        MainNewActivity activity = MainStartTest.start();
        // The network error is awaited on wall-clock time rather than by idling the looper: the
        // loop polls every 100 ms for up to 40 seconds, then fails.
        long end = System.currentTimeMillis() + 40000;
        while (!MenuLinksTest.snackbarTexts(activity).contains("network error, please check network!")) {
            if (System.currentTimeMillis() > end) {
                fail("no network error shown");
            }
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // Wrapped so sleep needs no throws clause in the polling loop.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void newIntentWithBookAndChapterOpensThatChapter() {
        ActivityController<MainNewActivity> controller = Robolectric.buildActivity(MainNewActivity.class).setup();
        Intent intent = new Intent(controller.get(), MainNewActivity.class);
        intent.putExtra("book_id", 43);
        intent.putExtra("chapter_id", 3);
        // Book 43, chapter 3 opens John 3 on the running activity.
        controller.newIntent(intent);
        Toolbar toolbar = controller.get().findViewById(R.id.toolBar);
        assertEquals("John", toolbar.getTitle().toString());
        assertEquals("3", toolbar.getSubtitle().toString());

        // Without a chapter extra the intent is ignored: book 1 is not opened and John stays
        // shown.
        intent.removeExtra("chapter_id");
        intent.putExtra("book_id", 1);
        controller.newIntent(intent);
        assertEquals("John", toolbar.getTitle().toString());
    }
}
