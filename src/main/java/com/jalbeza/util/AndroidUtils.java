/*
 * Helpers for dialogs and popup menus. showDialogYesNo only fills in the standard button texts and
 * defaults, then delegates to showDialog, which builds, shows and returns the dialog.
 */
package com.jalbeza.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

public class AndroidUtils {

    /**
     * A dialog with an optional message (0 for none), view and cancel button (-1 for none). When
     * dismissOnOk is false the dialog stays open after OK, and the listener dismisses it itself,
     * e.g. once its input is valid.
     */
    public static AlertDialog showDialog(Activity activity, int okText, int cancelText, int title, int message,
                                         View view, boolean cancelable, boolean dismissOnOk,
                                         DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setCancelable(cancelable)
                .setPositiveButton(okText, dismissOnOk ? okListener : null);
        if (message != 0) {
            builder.setMessage(message);
        }
        if (view != null) {
            builder.setView(view);
        }
        if (cancelText != -1) {
            builder.setNegativeButton(cancelText, cancelListener);
        }
        // getButton returns the button only once the dialog is shown, so the listener swap below
        // must come after this call.
        AlertDialog dialog = builder.show();
        if (!dismissOnOk && okListener != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                    v -> okListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE));
        }
        return dialog;
    }

    /**
     * A yes / no question; okListener runs on yes, no only closes it.
     */
    public static AlertDialog showDialogYesNo(Activity activity, int title, int message, boolean cancelable,
                                              boolean showNo, DialogInterface.OnClickListener okListener) {
        // With showNo false the cancel text is -1, so showDialog adds no cancel button.
        return showDialog(activity, android.R.string.ok, showNo ? android.R.string.cancel : -1, title, message,
                null, cancelable, true, okListener, null);
    }

    /**
     * Shows the items' icons beside their titles in the popup.
     */
    public static void insertMenuItemIcons(Context context, PopupMenu popupMenu) {
        // Popup icons can be forced on only from API 29 on; on older versions nothing is changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            popupMenu.setForceShowIcon(true);
        }
    }
}
