// Plain stand-in for com.jalbeza.iabmodule.IABUtil of the app's outside billing module; only the
// method the app calls (by reflection). Billing is never available: nothing is ever bought and
// the "billing" preference is never set.
package com.jalbeza.iabmodule;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

public class IABUtil {

    /**
     * Buys nothing: shows a short "Billing is not available" toast and returns Boolean.FALSE.
     */
    public static Boolean buy(Activity activity, String productId, String productType) {
        Log.i("IABUtil", "billing not available for " + productId + " (" + productType + ")");
        if (activity != null) {
            activity.runOnUiThread(() ->
                    Toast.makeText(activity, "Billing is not available", Toast.LENGTH_SHORT).show());
        }
        return Boolean.FALSE;
    }
}
