/*
 * Reads a recipient's mobile number and an amount from the share-balance form and posts them, with
 * the stored token, to the backend's wallet transfer request. The click handler checks both fields
 * and the user's own number before it calls transfer. The Ion callback then parses the reply,
 * passes the new balance to the IwalletBalance listener on 200 and clears the form. A toast
 * reports the outcome on every path.
 */
package com.jalviren.customer.Activities;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.jalviren.customer.Helper.SharedHelper;
import com.jalviren.customer.R;
import com.jalviren.customer.UserApplication;
import com.jalviren.customer.interfaces.IwalletBalance;
import com.koushikdutta.ion.Ion;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends wallet balance to another user, named by mobile number (lay_share_balance). The new
 * balance goes back to the wallet through walletTransferSuccess.
 */
public class ShareWalletBalanceView {

    private final Context context;
    private final IwalletBalance listener;
    private final EditText mobile, amount;

    public ShareWalletBalanceView(Context context, Activity activity, IwalletBalance listener) {
        this.context = context;
        this.listener = listener;
        mobile = activity.findViewById(R.id.et_share_mobile);
        amount = activity.findViewById(R.id.et_share_amount);
        // Both fields are trimmed, so an input of only spaces counts as empty and shows
        // share_balance_enter_details.
        activity.findViewById(R.id.btn_transfer_balance).setOnClickListener(v -> {
            String to = mobile.getText().toString().trim();
            if (to.isEmpty() || amount.getText().toString().trim().isEmpty()) {
                toast(context.getString(R.string.share_balance_enter_details));
            } else if (to.equals(SharedHelper.getKey(context, "mobile"))) {
                toast(context.getString(R.string.error_same_numb_balance_transfer));
            } else {
                transfer(to, amount.getText().toString().trim());
            }
        });
    }

    private void transfer(String to, String value) {
        JsonObject body = new JsonObject();
        body.addProperty("mobile", to);
        body.addProperty("amount", value);
        Ion.with(context).load("https://rides.example/api/user/wallet/transfer")
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Authorization", SharedHelper.getKey(context, "token_type") + " " + SharedHelper.getKey(context, "access_token"))
                .setJsonObjectBody(body)
                .asString().withResponse()
                .setCallback((e, result) -> {
                    // A transport error or a missing response returns early, so the listener and
                    // the form are not touched.
                    if (e != null || result == null) {
                        toast(context.getString(R.string.please_try_again));
                        return;
                    }
                    try {
                        // This is parsed before the status check, so a reply that isn't JSON ends
                        // in the catch below with something_went_wrong, even on 200.
                        JSONObject answer = new JSONObject(result.getResult());
                        String message = UserApplication.trimMessage(result.getResult());
                        // Only a 200 reply updates the balance and clears the fields; any other
                        // code keeps the inputs so the user can retry.
                        if (result.getHeaders().code() == 200) {
                            listener.walletTransferSuccess(answer.optString("wallet_balance"));
                            mobile.setText("");
                            amount.setText("");
                        }
                        // The toast shows the message taken from the reply on every status; an
                        // empty message falls back to something_went_wrong.
                        toast(message.isEmpty() ? context.getString(R.string.something_went_wrong) : message);
                    } catch (JSONException ex) {
                        toast(context.getString(R.string.something_went_wrong));
                    }
                });
    }

    private void toast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
