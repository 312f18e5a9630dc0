/*
 * Covers the in-app purchase dialog and the ad banner fragment tagged adFragmentTag in the main
 * activity. Billing is unavailable here, so a purchase attempt ends in a toast and leaves the
 * billing flag false. The banner helper idles the main looper before looking the fragment up, so
 * pending fragment work has run first. The tests drive pause and resume, the billing broadcast,
 * the two preference flags that makeAds reads, and the audio-completion broadcast that asks for an
 * interstitial.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The purchase dialog (billing answers unpaid) and the ad banner and its removal.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseAdsTest {

    private static Fragment banner(MainNewActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentByTag("adFragmentTag");
    }

    @Test
    public void purchaseDialogOffersTheProductAndUnpaidBillingKeepsTheAds() {
        MainNewActivity activity = MainStartTest.start();
        Fragment ad = banner(activity);
        assertNotNull(ad);
        // The banner's view must sit inside ads_layout; being registered with the fragment manager
        // alone is not enough.
        assertTrue(((ViewGroup) activity.findViewById(R.id.ads_layout)).indexOfChild(ad.getView()) >= 0);
        assertTrue(((Toolbar) activity.findViewById(R.id.toolBar)).getMenu().findItem(R.id.menu_iap).isVisible());

        shadowOf(activity).clickMenuItem(R.id.menu_iap);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The dialog lists two entries; only the first, Remove ads, is checked and clicked.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Remove ads", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);

        // The first IABUtil log line names the product and its type, proving the purchase flow
        // started for remove_ads.
        assertTrue(ShadowLog.getLogsForTag("IABUtil").get(0).msg.contains("remove_ads (inapp)"));
        assertEquals("Billing is not available", ShadowToast.getTextOfLatestToast());
        // The purchase stayed unpaid, so the billing preference that suppresses ads is still unset
        // and the banner stays.
        assertFalse(activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getBoolean("billing", false));
        assertNotNull(banner(activity));
    }

    /** The banner goes on pause and comes back on resume, goes on the billing broadcast and with either flag. */
    @Test
    public void bannerIsRemovedOnPauseOnBillingBroadcastAndWithTheFlags() {
        ActivityController<MainNewActivity> controller = Robolectric.buildActivity(MainNewActivity.class).setup();
        MainNewActivity activity = controller.get();
        assertNotNull(banner(activity));
        // Pausing removes the banner, and resuming adds it back.
        controller.pause();
        assertNull(banner(activity));
        controller.resume();
        assertNotNull(banner(activity));
        // The billing broadcast on the local channel removes the banner at once, with no restart.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.jalbeza.billing"));
        assertNull(banner(activity));

        SharedPreferences sp = activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        // Each flag must suppress the banner on its own. makeAds first rebuilds the banner, the
        // flag is committed so the next makeAds reads it, and the flag is then removed so the next
        // round starts clean.
        for (String flag : new String[]{"billing", "server_erase_ads"}) {
            activity.makeAds();
            assertNotNull(banner(activity));
            sp.edit().putBoolean(flag, true).commit();
            activity.makeAds();
            // The flag's name is the failure message, so a failure shows which flag did not
            // suppress the banner.
            assertNull(flag, banner(activity));
            sp.edit().remove(flag).commit();
        }
    }

    /** After a chapter's audio, the interstitial call answers without the error toast. */
    @Test
    public void interstitialAfterAudioShowsNoError() {
        MainNewActivity activity = MainStartTest.start();
        // Stands for the audio service reporting the end of a chapter on the local broadcast
        // channel.
        Intent intent = new Intent("com.jalbeza.audio");
        intent.putExtra("status", "onAudioCompletion");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        // The ad fragment's first log line under its tag shows that showInterstitial was reached.
        assertTrue(ShadowLog.getLogsForTag("AdFragment").get(0).msg.startsWith("showInterstitial"));
        assertNull(ShadowToast.getTextOfLatestToast());
        // No toast was shown, and no snackbar may begin with the error string either.
        for (String text : MenuLinksTest.snackbarTexts(activity)) {
            assertFalse(text, text.startsWith(activity.getString(R.string.error)));
        }
    }
}
