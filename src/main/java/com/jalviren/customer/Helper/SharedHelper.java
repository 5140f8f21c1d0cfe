package com.jalviren.customer.Helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key/value store (one SharedPreferences file of strings).
 */
public class SharedHelper {

    private static final String PREFS_NAME = "jalviren_customer";

    public static void putKey(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * Returns "" for a missing key.
     */
    public static String getKey(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
