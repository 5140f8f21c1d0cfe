package com.jalviren.customer.Activities;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.jalviren.customer.Helper.SharedHelper;
import com.jalviren.customer.R;

import java.util.Locale;

/**
 * The wallet's reward points (lay_points): shows the points stored at the last balance call until
 * the wallet's next one refreshes them.
 */
public class PointSystemView {

    public PointSystemView(Context context, Activity activity, Locale locale) {
        String points = SharedHelper.getKey(context, "reward_points");
        ((TextView) activity.findViewById(R.id.points_tv)).setText(points.isEmpty() ? "0" : points);
    }
}
