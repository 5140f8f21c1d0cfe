/*
 * Posts the caller's body to the caller's URL with the stored token and expects a JSON reply whose
 * "url" is a payment page. That page opens in WebViewActivity for result, so the outcome comes
 * back to the activity's onActivityResult under WalletActivity.PAY_MOB_REQUEST_CODE. Any failure
 * before the page opens ends in a toast.
 */
package com.jalviren.customer.Activities.payment_gateway;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.jalviren.customer.Activities.WalletActivity;
import com.jalviren.customer.Activities.WebViewActivity;
import com.jalviren.customer.Helper.SharedHelper;
import com.jalviren.customer.R;
import com.koushikdutta.ion.Ion;
import com.jalviren.customer.interfaces.IPayMob;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PayMob: asks the backend for a payment page and opens it in WebViewActivity for result
 * WalletActivity.PAY_MOB_REQUEST_CODE; the page's end gives the String extra "success".
 */
public class PayMobPg {

    private final Activity activity;

    public PayMobPg(Activity activity, IPayMob listener) {
        this.activity = activity;
    }

    /**
     * MlajanPg inherits this method, so both gateways start WebViewActivity with the same request
     * code.
     */
    public void callGetPaymentKeyApi(String url, JsonObject body) {
        Ion.with(activity).load(url)
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Authorization", SharedHelper.getKey(activity, "token_type") + " " + SharedHelper.getKey(activity, "access_token"))
                .setJsonObjectBody(body)
                .asString().withResponse()
                .setCallback((e, result) -> {
                    // The page stays empty on a transport error, a non-200 code, a body that isn't
                    // JSON or a reply without "url", and each of these ends in the toast below.
                    String page = "";
                    try {
                        if (e == null && result != null && result.getHeaders().code() == 200) {
                            page = new JSONObject(result.getResult()).optString("url");
                        }
                    } catch (JSONException ignored) {
                    }
                    if (page.isEmpty()) {
                        Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // WebViewActivity gets the page as "url", the type "payment_gateway" and the
                    // str_recharge_wallet text as "page_name".
                    Intent intent = new Intent(activity, WebViewActivity.class)
                            .putExtra("type", "payment_gateway")
                            .putExtra("url", page)
                            .putExtra("page_name", activity.getString(R.string.str_recharge_wallet));
                    // This is started from the activity passed in, so that activity's
                    // onActivityResult receives the result.
                    activity.startActivityForResult(intent, WalletActivity.PAY_MOB_REQUEST_CODE);
                });
    }
}
