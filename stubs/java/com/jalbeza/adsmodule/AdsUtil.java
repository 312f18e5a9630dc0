// Plain stand-in for com.jalbeza.adsmodule.AdsUtil of the app's outside ads module; only the
// method the app calls (by reflection). It shows a placeholder banner, no real ads.
package com.jalbeza.adsmodule;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class AdsUtil {

    // MainNewActivity.removeAds looks the banner up by this tag.
    private static final String AD_FRAGMENT_TAG = "adFragmentTag";

    /**
     * Puts a placeholder AdFragment into the container, unless one is already there. Returns
     * Boolean.TRUE; the caller closes the activity on null.
     */
    public static Boolean buildBannerAds(FragmentActivity activity, Integer containerId, String adUnitId) {
        Log.i("AdsUtil", "banner placeholder for " + adUnitId);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment existing = fragmentManager.findFragmentByTag(AD_FRAGMENT_TAG);
        if (existing == null || !existing.isAdded() || existing.isRemoving()) {
            fragmentManager.beginTransaction()
                    .replace(containerId, new AdFragment(), AD_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        }
        return Boolean.TRUE;
    }
}
