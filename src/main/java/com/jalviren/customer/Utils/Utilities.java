package com.jalviren.customer.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.jalviren.customer.Activities.WelcomeScreenActivity;
import com.jalviren.customer.Helper.SharedHelper;
import com.jalviren.customer.R;

import java.util.Locale;

public class Utilities {

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Ends the session and opens the welcome screen as the only screen.
     */
    public static void GoToBeginActivity(Activity activity) {
        SharedHelper.putKey(activity, "loggedIn", activity.getString(R.string.False));
        Intent intent = new Intent(activity, WelcomeScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * The stored "language" preference, or the device locale when none is stored.
     */
    public static Locale getAppLocale(Context context) {
        String language = SharedHelper.getKey(context, "language");
        return language.isEmpty() ? Locale.getDefault() : new Locale(language);
    }

    /**
     * Rounds the amount to a whole number (halves up); null when it is not a number.
     */
    public static String roundCelingFloor(Locale locale, String value) {
        Double amount = parse(value);
        return amount == null ? null : String.format(locale, "%.0f", (double) Math.round(amount));
    }

    /**
     * Rounds the amount to the nearest 0.5 with two decimals; null when it is not a number.
     */
    public static String formatAndRoundToNearestHalf(Locale locale, String value) {
        Double amount = parse(value);
        return amount == null ? null : String.format(locale, "%.2f", Math.round(amount * 2) / 2.0);
    }

    private static Double parse(String value) {
        try {
            return Double.parseDouble(value.trim().replace(",", "."));
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    // A debug log line.
    public static void print(String tag, String msg) {
        Log.d(tag, msg);
    }

    // Closes the soft keyboard of the focused view, if any.
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The unit shown after a distance: " mi" for miles, " km" otherwise.
     */
    public static String getDistanceUnit(Context context, String distanceSystem) {
        return distanceSystem != null && distanceSystem.toLowerCase(Locale.ROOT).startsWith("mi") ? " mi" : " km";
    }
}
