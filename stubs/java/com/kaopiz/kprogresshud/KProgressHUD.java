// Plain stand-in for com.kaopiz.kprogresshud.KProgressHUD of the KProgressHUD library; only the
// two static calls the app makes. It shows a plain indeterminate progress dialog, one per
// activity.
package com.kaopiz.kprogresshud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.util.Log;
import android.widget.ProgressBar;

import java.util.Map;
import java.util.WeakHashMap;

public class KProgressHUD {

    // Read and written only on the UI thread.
    private static final Map<Activity, Dialog> DIALOGS = new WeakHashMap<>();

    /**
     * Shows the progress dialog of the activity on its UI thread, unless one is already showing.
     * A null or finishing activity is ignored.
     */
    public static void showOnUniThread(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            // Dialogs hold their activity, so entries of destroyed activities are dropped here.
            DIALOGS.keySet().removeIf(Activity::isDestroyed);
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            Dialog old = DIALOGS.get(activity);
            if (old != null && old.isShowing()) {
                return;
            }
            ProgressBar progressBar = new ProgressBar(activity);
            progressBar.setIndeterminate(true);
            int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
            progressBar.setPadding(padding, padding, padding, padding);
            AlertDialog dialog = new AlertDialog.Builder(activity).setView(progressBar).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnDismissListener(d -> {
                if (DIALOGS.get(activity) == dialog) {
                    DIALOGS.remove(activity);
                }
            });
            DIALOGS.put(activity, dialog);
            dialog.show();
        });
    }

    /**
     * Dismisses the progress dialog of the activity on its UI thread, if any. A null activity is
     * ignored.
     */
    public static void dismissStatic(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            Dialog dialog = DIALOGS.remove(activity);
            if (dialog != null && dialog.isShowing() && !activity.isDestroyed()) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    Log.w("KProgressHUD", "dismiss failed", e);
                }
            }
        });
    }
}
