/*
 * Robolectric tests of the two bible slots. A menu dialog swaps or removes slots or opens a
 * chooser for either one, and the chooser lists bibles by language with select and setting buttons
 * on each row. The helpers drive that path: chooseInSlotsDialog clicks a dialog row, openChooser
 * turns the recorded intent into a live chooser, and tap clicks a button on a freshly built row.
 * Other helpers read back the "BIBLE" preferences and the page last loaded into the web view.
 * Choosers are kept in a static list and stopped after each test.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.jalbeza.adsmodule.AdFragment;
import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioView;
import com.jalbeza.dto.BookItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BibleVersionTest {
    /** The choosers opened, stopped after each test so that their receivers go, as on a device. */
    public static final List<ActivityController<BibleVersionActivity>> choosers = new ArrayList<>();

    @After
    public void stopChoosers() {
        // Pausing and stopping each chooser lets it release its receivers before the next test
        // builds a new application.
        for (ActivityController<BibleVersionActivity> chooser : choosers) {
            chooser.pause().stop();
        }
        choosers.clear();
    }

    static void chooseInSlotsDialog(MainNewActivity activity, int which) {
        // As these tests use the slots dialog, rows 0 and 1 open the chooser for that slot, 2
        // removes the first bible and moves the second up, 3 removes the second, and 4 swaps them
        // or, with no second bible, shows a tip. The looper is idled so the chosen action and the
        // page reload finish.
        shadowOf(activity).clickMenuItem(R.id.navigation_bible_version);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        ShadowLooper.idleMainLooper();
    }

    static String page(MainNewActivity activity) {
        // Returns the HTML of the last loadDataWithBaseURL call, which is how the chapter reaches
        // the web view.
        return shadowOf((WebView) activity.findViewById(R.id.verse_web_view)).getLastLoadDataWithBaseURL().data;
    }

    /** The first and the second bible, after setting the second when one is given. */
    static String slots(MainNewActivity activity, String second) {
        SharedPreferences sp = activity.getSharedPreferences("BIBLE", 0);
        if (second != null) {
            // apply() updates the in-memory preferences at once, so the read below already sees
            // the new value. A missing code reads as "null", e.g. "kjv null".
            sp.edit().putString("second_bible_code", second).apply();
        }
        return sp.getString("first_bible_code", null) + " " + sp.getString("second_bible_code", null);
    }

    /** The first view of the type under root showing the text. */
    public static <T extends TextView> T find(View root, Class<T> type, String text) {
        // Depth-first search that checks the root itself first, then each child in order. The loop
        // stops at the first match, and null is returned when nothing matches or root is not a
        // ViewGroup.
        if (type.isInstance(root) && ((TextView) root).getText().toString().equals(text)) {
            return type.cast(root);
        }
        T found = null;
        for (int i = 0; found == null && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found = find(((ViewGroup) root).getChildAt(i), type, text);
        }
        return found;
    }

    static BibleVersionActivity openChooser(MainNewActivity main, int slot) {
        chooseInSlotsDialog(main, slot);
        // The dialog row number is also the slot index passed to the chooser in the "index" extra.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(slot, intent.getIntExtra("index", -1));
        ActivityController<BibleVersionActivity> chooser = Robolectric.buildActivity(BibleVersionActivity.class, intent).setup();
        // Recorded so the After method can stop it.
        choosers.add(chooser);
        return chooser.get();
    }

    /** Taps a button of a bible's row: selectBible or setting. */
    static void tap(BibleVersionActivity chooser, int language, int bible, int button) {
        ExpandableListView list = chooser.findViewById(R.id.bible_list);
        // A new row is built with no view to reuse, so its click listeners are the ones the
        // adapter sets for that language and bible; language and bible are the group and child
        // positions.
        list.getExpandableListAdapter().getChildView(language, bible, false, null, list).findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void slotsDialogTipSwitchAndCatalogFollows() {
        MainNewActivity activity = MainStartTest.start();
        // With no second bible, the swap row only shows a snackbar tip.
        chooseInSlotsDialog(activity, 4);
        TextView tip = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Choose a second bible first.", tip.getText().toString());

        slots(activity, "lsg");
        chooseInSlotsDialog(activity, 4);
        // After the swap lsg is first, so its title and text come before the English ones, and
        // catalog names carry both languages, French first and English on a new line.
        assertEquals("lsg kjv", slots(activity, null));
        assertEquals("Genèse 1", ChapterNavigationTest.shown(activity));
        assertTrue(page(activity).indexOf("Au commencement") < page(activity).indexOf("In the beginning"));

        ((DrawerLayout) activity.findViewById(R.id.drawer)).openDrawer(Gravity.START, false);
        ExpandableListView list = activity.findViewById(R.id.menu_list);
        assertEquals("Genèse(Gn)\nGenesis(Gen)", ((BookItem) list.getExpandableListAdapter().getChild(0, 0)).getName());
    }

    @Test
    public void removingASlotKeepsTheOtherFirst() {
        MainNewActivity activity = MainStartTest.start();
        slots(activity, "lsg");
        // Row 3 drops the second bible; row 2 below drops the first and leaves lsg alone as first.
        chooseInSlotsDialog(activity, 3);
        assertEquals("kjv null", slots(activity, null));
        assertFalse(page(activity).contains("Au commencement"));
        slots(activity, "lsg");
        chooseInSlotsDialog(activity, 2);
        assertEquals("lsg null", slots(activity, null));
        assertFalse(page(activity).contains("In the beginning"));
    }

    @Test
    public void choosingASecondBibleShowsItBesideTheFirst() {
        MainNewActivity main = MainStartTest.start();
        BibleVersionActivity chooser = openChooser(main, 1);
        ExpandableListView list = chooser.findViewById(R.id.bible_list);
        // Group 1 is French and its first child is lsg; selecting it closes the chooser and fills
        // the second slot.
        assertEquals("Français", ((BookItem) list.getExpandableListAdapter().getGroup(1)).getName());
        tap(chooser, 1, 0, R.id.selectBible);
        assertTrue(chooser.isFinishing());
        assertEquals("kjv lsg", slots(main, null));
        assertTrue(page(main).contains("Au commencement") && page(main).contains("In the beginning"));
    }

    @Test
    public void sameBibleAndMissingDownloadAreRefused() throws Exception {
        MainNewActivity main = MainStartTest.start();
        BibleVersionActivity chooser = openChooser(main, 1);
        // Group 0, child 0 is the bible already in slot 0, and child 1 is one with no database
        // file yet. Both are refused with a toast, and the slots stay unchanged.
        tap(chooser, 0, 0, R.id.selectBible);
        assertEquals("This bible is already chosen in the other slot.", ShadowToast.getTextOfLatestToast());
        tap(chooser, 0, 1, R.id.selectBible);
        assertEquals("Please download this bible first.", ShadowToast.getTextOfLatestToast());
        assertEquals("kjv null", slots(main, null));

        File dir = new File(AudioLink.getLocalFilePath(main));
        // Copying an existing database under the other code gives that bible a file, so the next
        // tap accepts it.
        Files.copy(new File(dir, "kjv.db").toPath(), new File(dir, "asv.db").toPath());
        tap(chooser, 0, 1, R.id.selectBible);
        assertEquals("kjv asv", slots(main, null));
        assertEquals("Matthew 1", ChapterNavigationTest.shown(main));
    }

    @Test
    public void aChoiceOfferedAnAdIsSavedOnOkAndOnCancel() {
        MainNewActivity main = MainStartTest.start();
        // With a rewarded ad marked ready, selecting a bible first shows a dialog. The flag is
        // static, so it is reset in finally to keep other tests from seeing it.
        AdFragment.rewardedReady = true;
        try {
            for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                // Clearing the second slot each round makes the same choice a new one again, so
                // both buttons are tested.
                main.getSharedPreferences("BIBLE", 0).edit().remove("second_bible_code").commit();
                tap(openChooser(main, 1), 1, 0, R.id.selectBible);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
                ShadowLooper.idleMainLooper();
                assertEquals("kjv lsg", slots(main, null));
                assertTrue(page(main).contains("Au commencement"));
            }
        } finally {
            AdFragment.rewardedReady = false;
        }
    }

    @Test
    public void configDialogStoresAudioTypeAndOptions() {
        MainNewActivity main = MainStartTest.start();
        tap(openChooser(main, 0), 0, 0, R.id.setting);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Dramatized is the default audio type. Clicking the radio button and the check box writes
        // the preferences at once, with no confirm button.
        assertTrue(find(dialog, RadioButton.class, "Dramatized").isChecked());
        find(dialog, RadioButton.class, "Read").performClick();
        find(dialog, CheckBox.class, "Scroll with the audio").performClick();
        SharedPreferences sp = main.getSharedPreferences("BIBLE", 0);
        assertEquals("read", sp.getString("audio_type_kjv", null));
        assertFalse(sp.getBoolean("verse_scroll", true));
        // Reloading rebuilds the audio views, so the kjv view's download URL now follows the read
        // type.
        main.getVerseManager().reloadVerse(main);
        AudioView audioView = main.findViewById(R.id.audioLayout).findViewWithTag("audio_view_kjv");
        assertEquals("https://audio.bible-files.example/kjv/read/1/1.mp3", audioView.downloadUrl);
    }

    @Test
    public void deleteSecondBibleOnlyForSlotOneAndBack() {
        MainNewActivity main = MainStartTest.start();
        slots(main, "lsg");
        BibleVersionActivity first = openChooser(main, 0);
        Menu menu = ((Toolbar) first.findViewById(R.id.toolbar)).getMenu();
        // The slot 0 chooser offers back but no delete; only the slot 1 chooser has delete.
        assertTrue(menu.findItem(R.id.back) != null && menu.findItem(R.id.delete_bible) == null);
        shadowOf(first).clickMenuItem(R.id.back);
        assertTrue(first.isFinishing());

        BibleVersionActivity second = openChooser(main, 1);
        // Delete is clicked through the item found in the toolbar menu. Once the looper runs, the
        // second slot is empty and the French text is gone from the page.
        shadowOf(second).clickMenuItem(((Toolbar) second.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete_bible).getItemId());
        ShadowLooper.idleMainLooper();
        assertTrue(second.isFinishing());
        assertEquals("kjv null", slots(main, null));
        assertFalse(page(main).contains("Au commencement"));
    }
}
