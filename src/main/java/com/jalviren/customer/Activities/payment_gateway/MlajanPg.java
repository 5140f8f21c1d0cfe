package com.jalviren.customer.Activities.payment_gateway;

import android.app.Activity;

import com.jalviren.customer.interfaces.IPayMob;

/**
 * Mlajan: the same flow as PayMob (a payment page from the backend, opened for result
 * WalletActivity.PAY_MOB_REQUEST_CODE); only the backend path differs.
 */
public class MlajanPg extends PayMobPg {

    public MlajanPg(Activity activity, IPayMob listener) {
        super(activity, listener);
    }
}
