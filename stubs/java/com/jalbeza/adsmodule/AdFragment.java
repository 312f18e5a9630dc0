// Plain stand-in for com.jalbeza.adsmodule.AdFragment of the app's outside ads module; only the
// members the app calls (the static ones by reflection). Its view is a small grey "Ad" label and
// the interstitial calls only log.
package com.jalbeza.adsmodule;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class AdFragment extends Fragment {

    private static final String TAG = "AdFragment";

    public AdFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView textView = new TextView(inflater.getContext());
        textView.setText("Ad");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTextColor(Color.DKGRAY);
        textView.setBackgroundColor(Color.LTGRAY);
        textView.setGravity(Gravity.CENTER);
        int padding = (int) (4 * inflater.getContext().getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return textView;
    }

    /**
     * Shows nothing; returns Boolean.TRUE so the caller shows no error.
     */
    public static Boolean showInterstitial(Activity activity, Boolean force, String adUnitId) {
        Log.i(TAG, "showInterstitial skipped: " + adUnitId);
        return Boolean.TRUE;
    }

    /**
     * Loads nothing; returns Boolean.TRUE.
     */
    public static Boolean loadRewardedInterstitial(Context context, String adUnitId) {
        Log.i(TAG, "loadRewardedInterstitial skipped: " + adUnitId);
        return Boolean.TRUE;
    }

    /**
     * Shows nothing; returns Boolean.TRUE.
     */
    public static Boolean showRewardedInterstitial(Activity activity) {
        Log.i(TAG, "showRewardedInterstitial skipped");
        return Boolean.TRUE;
    }

    /** Set only by a test's own call, to offer a rewarded ad. */
    public static boolean rewardedReady = false;

    /**
     * No rewarded ad is ever loaded, so this is Boolean.FALSE unless a test set rewardedReady.
     */
    public static Boolean canShowRewardedInterstitial(Context context) {
        return rewardedReady;
    }
}
