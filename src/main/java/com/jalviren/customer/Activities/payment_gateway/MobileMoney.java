/*
 * Posts a mobile money transfer body to the given URL with the stored token and reduces the reply
 * to a single status string for the IMobileMoneyPayment listener. The caller supplies both the URL
 * and the body, so this class only sends the request and reads the reply.
 */
package com.jalviren.customer.Activities.payment_gateway;

import android.app.Activity;
import android.content.Context;

import com.google.gson.JsonObject;
import com.jalviren.customer.Helper.SharedHelper;
import com.jalviren.customer.interfaces.IMobileMoneyPayment;
import com.koushikdutta.ion.Ion;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mobile money (MTN, Araka): posts the transfer to the backend and reports its status (failed,
 * pending, success, accepted, timeout or rejected) through mobileMoneyTransferSuccess.
 */
public class MobileMoney {

    private final Context context;
    private final IMobileMoneyPayment listener;

    public MobileMoney(Context context, Activity activity, IMobileMoneyPayment listener) {
        this.context = context;
        this.listener = listener;
    }

    public void callMobileMoneyTransfer(String url, JsonObject body) {
        Ion.with(context).load(url)
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Authorization", SharedHelper.getKey(context, "token_type") + " " + SharedHelper.getKey(context, "access_token"))
                .setJsonObjectBody(body)
                .asString().withResponse()
                .setCallback((e, result) -> {
                    // "failed" is the default. A transport error, a non-200 code, a body that
                    // isn't JSON, or a 200 reply without "status" all report "failed".
                    String status = "failed";
                    if (e == null && result != null && result.getHeaders().code() == 200) {
                        try {
                            status = new JSONObject(result.getResult()).optString("status", status);
                        } catch (JSONException ignored) {
                        }
                    }
                    // The listener is called once on every path, including failures, so it must
                    // check the status and not treat the call itself as success.
                    listener.mobileMoneyTransferSuccess(status);
                });
    }
}
