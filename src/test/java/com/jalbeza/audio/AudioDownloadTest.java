/*
 * Exercises downloads against a local HTTP server, covering chapter audio and Bible database
 * archives. The serve method answers every path with one byte array and records each Range header.
 * A reply can be held part way through so a test can cancel mid-download. Tests tap the app's
 * buttons, then run the service the app started through Robolectric and poll files and the
 * TaskRunner flags until the background work ends. The server and any chooser activities are
 * stopped after each test.
 */
package com.jalbeza.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.jalbeza.bible.BibleVersionActivity;
import com.jalbeza.bible.BibleVersionTest;
import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.R;
import com.jalbeza.util.TaskRunner;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioDownloadTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Range header of every request in arrival order, with "null" for a request that sent none;
     * tests compare the whole list.
     */
    final List<String> ranges = new ArrayList<>();
    HttpServer server;
    /**
     * When set, serve sends the whole body with status 200 even for a Range request.
     */
    boolean ignoreRange;

    /**
     * FileProvider keeps the folders of the first app it served in a static cache, while each
     * test has folders of its own: forget them before a test shares a file.
     */
    public static void forgetFileProviderRoots() throws Exception {
        // The field is private, so reflection is the only way to clear it.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void setUp() throws Exception {
        forgetFileProviderRoots();
    }

    @After
    public void tearDown() {
        // Stops the version chooser activities registered in BibleVersionTest, such as the one the
        // database test builds.
        new BibleVersionTest().stopChoosers();
        if (server != null) {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    /**
     * Serves body, from n on for "Range: bytes=n-" unless ignoreRange; a whole reply waits on hold
     * after 4096 bytes.
     */
    String serve(byte[] body, CountDownLatch hold) throws Exception {
        // Port 0 lets the system choose a free port, which the returned URL reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread per request means a reply blocked on hold does not keep a later request from
        // being answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                String range = exchange.getRequestHeaders().getFirst("Range");
                // String.valueOf records an absent header as the text "null".
                ranges.add(String.valueOf(range));
                // All non-digits are removed, so "bytes=4096-" gives 4096.
                int from = range == null || ignoreRange ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                // A resumed reply is 206 and the declared length counts only the remaining bytes,
                // e.g. 20000 - 4096 = 15904.
                exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
                OutputStream out = exchange.getResponseBody();
                // Sends exactly 4096 bytes starting at from; the body must be longer than from +
                // 4096 for this and the next write.
                out.write(body, from, 4096);
                out.flush();
                // Only a reply from byte 0 waits, so a resumed request is never held.
                if (hold != null && from == 0) {
                    hold.await(10, TimeUnit.SECONDS);
                }
                // Sends the rest; for from = 4096 that is 4096 + 4096 = 8192 up to 20000.
                out.write(body, from + 4096, body.length - from - 4096);
                out.close();
            } catch (Throwable e) {
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Polls up to 200 times 50 ms, about ten seconds, then idles the main looper so posted UI
     * updates run before the final check.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * True once no download is flagged and the download thread reference has been cleared.
     */
    static boolean idle() {
        return !TaskRunner.getInstance().isDownloading.get() && TaskRunner.getInstance().theDownloadThread == null;
    }

    /**
     * Creates the service and delivers the intent as start id 1, then runs what it posted to the
     * main thread.
     */
    static void runService(Intent intent) {
        Robolectric.buildService(AudioPlayService.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The third child of the download button is the one that shows a finished download.
     */
    static boolean shownDone(DownloadButton button) {
        return button.getChildAt(2).getVisibility() == View.VISIBLE;
    }

    @Test
    public void chapterAudioDownloadsCancelsResumesSharesAndDeletes() throws Exception {
        // A 20000-byte body that starts with an ID3 tag and is padded with zeros.
        byte[] mp3 = Arrays.copyOf(new byte[]{'I', 'D', '3'}, 20000);
        CountDownLatch hold = new CountDownLatch(1);
        // The %d placeholders take the book and chapter, so chapter 1:1 is requested as
        // /kjv/1/1.mp3.
        MainNewActivity activity = AudioPlayTest.startWithAudioFrom(serve(mp3, hold) + "/kjv/%d/%d.mp3");
        DownloadButton button = AudioPlayTest.audioView(activity).findViewById(R.id.audioDownload);
        File dir = new File(AudioLink.getLocalFilePath(app));
        File file = new File(dir, "bible_1_1_kjv.mp3");
        // Bytes collect in the .tmp file until the download is complete.
        File tmp = new File(dir, "bible_1_1_kjv.mp3.tmp");

        button.performClick();
        runService(shadowOf(app).getNextStartedService());
        // The server holds after 4096 bytes, so the partial file stops at exactly that length.
        waitFor(() -> tmp.length() == 4096);
        assertEquals(View.VISIBLE, button.progressImageView.getVisibility());
        // A tap while downloading cancels.
        button.performClick();
        waitFor(AudioDownloadTest::idle);
        // The hold is released only after the cancel so the server thread can finish its reply.
        hold.countDown();
        // The partial file is kept, which lets the next download resume from it.
        assertEquals(4096, tmp.length());

        button.performClick();
        runService(shadowOf(app).getNextStartedService());
        waitFor(() -> file.exists() && idle());
        // The first request asked for the whole file and the resumed one started at the byte after
        // the partial file.
        assertEquals(Arrays.asList("null", "bytes=4096-"), ranges);
        assertArrayEquals(mp3, Files.readAllBytes(file.toPath()));
        assertTrue(shownDone(button));

        button.performClick();
        // Menu position 3 of the download button's popup shares the file.
        shadowOf(app).getLatestListPopupWindow().getListView().performItemClick(null, 3, 3);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the share intent, and that intent carries the file as a content URI.
        Uri stream = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.jalbeza.bible.burmese.provider", stream.getAuthority());

        button.performClick();
        // Menu position 2 deletes, after the confirmation dialog's positive button.
        shadowOf(app).getLatestListPopupWindow().getListView().performItemClick(null, 2, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!file.exists() && !shownDone(button));
    }

    @Test
    public void aServerThatIgnoresTheRangeGivesTheWholeFileOnce() throws Exception {
        // Exercises a server that answers a resume request with the full body from byte 0.
        ignoreRange = true;
        byte[] mp3 = Arrays.copyOf(new byte[]{'I', 'D', '3'}, 20000);
        MainNewActivity activity = AudioPlayTest.startWithAudioFrom(serve(mp3, null) + "/kjv/%d/%d.mp3");
        File file = new File(AudioLink.getLocalFilePath(app), "bible_1_1_kjv.mp3");
        // A 4096-byte partial file makes the app ask to resume from byte 4096.
        Files.write(new File(file.getPath() + ".tmp").toPath(), Arrays.copyOf(mp3, 4096));
        AudioPlayTest.audioView(activity).findViewById(R.id.audioDownload).performClick();
        runService(shadowOf(app).getNextStartedService());
        waitFor(() -> file.exists() && idle());
        // Only one request is made, since the 200 reply already brings the whole file.
        assertEquals(Arrays.asList("bytes=4096-"), ranges);
        // The file equals the 20000-byte body, not 4096 + 20000 bytes, so the existing partial
        // bytes were not kept in front of the 200 reply.
        assertArrayEquals(mp3, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aSecondTapBeforeTheServiceRunsStillGivesOneWholeFile() throws Exception {
        byte[] mp3 = Arrays.copyOf(new byte[]{'I', 'D', '3'}, 20000);
        CountDownLatch hold = new CountDownLatch(1);
        MainNewActivity activity = AudioPlayTest.startWithAudioFrom(serve(mp3, hold) + "/kjv/%d/%d.mp3");
        View button = AudioPlayTest.audioView(activity).findViewById(R.id.audioDownload);
        File file = new File(AudioLink.getLocalFilePath(app), "bible_1_1_kjv.mp3");
        button.performClick();
        // The second tap comes before any service has run, so two service starts are queued.
        button.performClick();
        runService(shadowOf(app).getNextStartedService());
        runService(shadowOf(app).getNextStartedService());
        // Both services have run before the held reply is released, and the result must still be
        // one correct file.
        hold.countDown();
        waitFor(() -> file.exists() && idle());
        assertArrayEquals(mp3, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void deleteRemovesAllOrThoseBeforeOrTheCurrentChapter() throws Exception {
        MainNewActivity activity = AudioPlayTest.startWithAudioFrom(AudioPlayTest.URL);
        AudioView view = AudioPlayTest.audioView(activity);
        // A one-element array lets the lambda count calls.
        int[] told = {0};
        view.setFileDeleteListener(() -> told[0]++);
        // Marks chapter 2:3 as the current one for the delete options.
        view.bookId = 2;
        view.chapterId = 3;
        view.fileName = "bible_2_3_kjv.mp3";
        File dir = new File(AudioLink.getLocalFilePath(app));
        String[] names = {"bible_1_9_kjv.mp3", "bible_2_2_kjv.mp3", "bible_2_3_kjv.mp3", "bible_2_4_kjv.mp3", "bible_3_1_kjv.mp3"};
        for (String name : names) {
            Files.write(new File(dir, name).toPath(), new byte[]{'I', 'D', '3'});
        }
        // Option 1 removes files before the current chapter, here 1:9 and 2:2.
        view.deleteAudioConfirm(activity, 1);
        assertEquals(Arrays.asList("bible_2_3_kjv.mp3", "bible_2_4_kjv.mp3", "bible_3_1_kjv.mp3"), mp3Files(dir));
        // Option 2 removes only the current chapter's file.
        view.deleteAudioConfirm(activity, 2);
        assertEquals(Arrays.asList("bible_2_4_kjv.mp3", "bible_3_1_kjv.mp3"), mp3Files(dir));
        // Option 0 removes every mp3 but leaves the kjv.db database in the same folder.
        view.deleteAudioConfirm(activity, 0);
        assertEquals(Arrays.asList(), mp3Files(dir));
        assertTrue(new File(dir, "kjv.db").exists());
        // The listener was told once per delete.
        assertEquals(3, told[0]);
    }

    static List<String> mp3Files(File dir) {
        // Sorting makes the comparison independent of the order the folder lists its files.
        return Arrays.stream(dir.list()).filter(name -> name.endsWith(".mp3")).sorted().collect(Collectors.toList());
    }

    @Test
    public void bibleDatabaseDownloadUnzipsAndTheBibleBecomesSelectable() throws Exception {
        MainNewActivity main = AudioPlayTest.startWithAudioFrom(AudioPlayTest.URL);
        // The archive holds asv.db with the bytes of kjv.db, so it unpacks into a database the app
        // can open.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("asv.db"));
            out.write(Files.readAllBytes(new File(AudioLink.getLocalFilePath(app), "kjv.db").toPath()));
        }
        String url = serve(zip.toByteArray(), null) + "/asv.zip";
        // Choosing the second Bible starts the version chooser for a result; its intent is used to
        // build the chooser.
        main.selectBibleVersion(1);
        Intent start = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<BibleVersionActivity> chooser = Robolectric.buildActivity(BibleVersionActivity.class, start).setup();
        // Registered so tearDown stops it.
        BibleVersionTest.choosers.add(chooser);
        BibleVersionActivity versions = chooser.get();
        ShadowLooper.idleMainLooper();
        View row = asvRow(versions.findViewById(R.id.bible_list));
        DownloadButton button = row.findViewById(R.id.bibleDownload);

        button.performClick();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("downloadDatabase", intent.getAction());
        // The test adds the local server's URL to the started intent before running the service.
        runService(intent.putExtra("url", url));
        // asv.db exists only after the downloaded archive has been unpacked.
        waitFor(() -> new File(AudioLink.getLocalFilePath(app), "asv.db").exists() && idle());
        assertTrue(shownDone(button));

        // The row is looked up again because the list's children can change once the download
        // finishes.
        asvRow(versions.findViewById(R.id.bible_list)).<Button>findViewById(R.id.selectBible).performClick();
        ShadowLooper.idleMainLooper();
        // Selecting the downloaded Bible stores its code as the second Bible.
        assertEquals("asv", app.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getString("second_bible_code", null));
    }

    /**
     * Only rows currently laid out are searched; no visible ASV row fails the test.
     */
    static View asvRow(ExpandableListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.group_name);
            if (name != null && "ASV".contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no ASV row");
    }
}
