/*
 * Remembers which order ids have been confirmed, stored as boolean true entries in the private
 * SharedPreferences file OrderStateMap.
 */
package com.dorrinex.purchasing;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class PurchaseData {
    private static final String FileName = "OrderStateMap";

    /**
     * Silently ignores a null context or an empty order id. apply updates memory at once and
     * writes to disk in the background.
     */
    public static void setOrderConfirmed(Context context, String orderId) {
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(orderId)) {
            return;
        }

        final Context applicationContext = context.getApplicationContext();
        final SharedPreferences preferences = applicationContext.getSharedPreferences(FileName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(orderId, true);
        editor.apply();
    }

    /**
     * Unknown, empty or null input all count as not confirmed: after setOrderConfirmed(ctx, "A"),
     * this returns false for A and true for B.
     */
    public static boolean isOrderNotConfirmed(Context context, String orderId) {
        if (context == null) {
            return true;
        }
        if (TextUtils.isEmpty(orderId)) {
            return true;
        }

        final Context applicationContext = context.getApplicationContext();
        final SharedPreferences preferences = applicationContext.getSharedPreferences(FileName, Context.MODE_PRIVATE);
        return !preferences.getBoolean(orderId, false);
    }
}
