/*
 * Builds a PayDunya payment request from the wallet screen's amount (money_et) and mobile money
 * number (et_mobile_money), posts it with the stored token, and reports the result through the
 * IPayGatewayResponse listener. Each checkout call ends in exactly one onPGSuccess or one
 * onPGFailure.
 */
package com.jalviren.customer.Activities.payment_gateway;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.jalviren.customer.Helper.SharedHelper;
import com.jalviren.customer.R;
import com.jalviren.customer.interfaces.IPayGatewayResponse;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

/**
 * PayDunya: pays the wallet's amount (money_et) through the backend's PayDunya request and reports
 * onPGSuccess(token) or onPGFailure(message).
 */
public class PayDunyaPG {

    private final Context context;
    private final Activity activity;
    private final IPayGatewayResponse listener;

    public PayDunyaPG(Context context, Activity activity, IPayGatewayResponse listener) {
        this.context = context;
        this.activity = activity;
        this.listener = listener;
    }

    public void checkout() {
        JsonObject body = new JsonObject();
        // Both values are read from the views when checkout runs and are sent as trimmed strings,
        // with no check of their content here.
        body.addProperty("amount", ((EditText) activity.findViewById(R.id.money_et)).getText().toString().trim());
        body.addProperty("mobile_number", ((EditText) activity.findViewById(R.id.et_mobile_money)).getText().toString().trim());
        Ion.with(context).load("https://rides.example/api/user/paydunya-payment")
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Authorization", SharedHelper.getKey(context, "token_type") + " " + SharedHelper.getKey(context, "access_token"))
                .setJsonObjectBody(body)
                .asString().withResponse()
                .setCallback((e, result) -> {
                    // Starts as an empty object, so the optString calls below still work when
                    // there is no reply to parse.
                    JSONObject answer = new JSONObject();
                    try {
                        // Catching Exception also covers a null result, which throws here before
                        // the status check.
                        answer = new JSONObject(result.getResult());
                    } catch (Exception ignored) {
                        // no answer, or not JSON
                    }
                    // Success needs no error and a 200 code. A 200 reply without "token" still
                    // goes to onPGSuccess, with an empty string.
                    if (e == null && result != null && result.getHeaders().code() == 200) {
                        listener.onPGSuccess(answer.optString("token"));
                    } else {
                        // Takes the reply's "message" when there is one; for example, a 422 with
                        // {"message":"Invalid number"} reports "Invalid number". Otherwise it
                        // reports something_went_wrong.
                        listener.onPGFailure(answer.optString("message", context.getString(R.string.something_went_wrong)));
                    }
                });
    }
}
