/*
 * Checks the card form on the device, then sends the card to the backend. A click on the add
 * button cleans the number of spaces and dashes, splits the expiry on "/" and checks the number,
 * the expiry and the CVC in that order. Only the first failed check is shown as a message, and
 * nothing is sent. When all three pass, addCard posts the card as JSON with the stored token, and
 * the screen finishes on success.
 */
package com.jalviren.customer.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalviren.customer.R;
import com.jalviren.customer.UserApplication;
import com.jalviren.customer._base.BaseActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a payment card: number, expiry (MM/YY) and CVC are checked here, then the backend stores
 * the card. Returns RESULT_OK with isAdded=true once it is stored.
 */
public class AddCardActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_card);
        super.onCreate(savedInstanceState);
        findViewById(R.id.btn_add_card).setOnClickListener(v -> {
            // Spaces and dashes are stripped before the check, so "4242 4242-4242 4242" is checked
            // as 16 plain digits.
            String number = getEditText(R.id.et_card_number).replaceAll("[\\s-]", "");
            String[] expiry = getEditText(R.id.et_card_expiry).trim().split("/");
            String cvc = getEditText(R.id.et_card_cvc).trim();
            if (!isCardNumber(number)) {
                displayMessage(getString(R.string.add_card_invalid_number));
            } else if (!isFutureExpiry(expiry)) {
                displayMessage(getString(R.string.add_card_invalid_expiry));
            } else if (!cvc.matches("\\d{3,4}")) {
                displayMessage(getString(R.string.add_card_invalid_cvc));
            } else {
                // The trim and the index are safe here because isFutureExpiry has already made
                // sure the split gave exactly two parts.
                addCard(number, expiry[0].trim(), expiry[1].trim(), cvc);
            }
        });
    }

    /** 12 to 19 digits that pass the Luhn check. */
    private static boolean isCardNumber(String number) {
        // The regex also rejects anything that is not a digit, so the subtraction of '0' below
        // always gives 0 to 9.
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            // Counting from the rightmost digit, every second digit is doubled. Subtracting 9 from
            // a result above 9 equals adding its two digits: 8 doubles to 16, and 16 - 9 = 7 = 1 +
            // 6.
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** MM/YY with a month 01-12, not before the current month. */
    private static boolean isFutureExpiry(String[] expiry) {
        // "12/" splits into one part and "1/30" has a one-digit month, so both fail here before
        // any parsing.
        if (expiry.length != 2 || !expiry[0].trim().matches("\\d{2}") || !expiry[1].trim().matches("\\d{2}")) {
            return false;
        }
        int month = Integer.parseInt(expiry[0].trim());
        int year = 2000 + Integer.parseInt(expiry[1].trim());
        Calendar now = Calendar.getInstance();
        // Both sides count months from year zero. Calendar.MONTH is zero-based, hence the +1. A
        // card that expires in the current month gives equal sides and still passes, and month 00
        // or 13 fails the range test.
        return month >= 1 && month <= 12
                && year * 12 + month >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
    }

    private void addCard(String number, String month, String year, String cvc) {
        JSONObject body = new JSONObject();
        try {
            body.put("number", number).put("exp_month", month).put("exp_year", year).put("cvc", cvc);
        } catch (JSONException e) {
            return;
        }
        progressLoader.show();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "https://rideapp.example/api/user/card?lang=" + getAppLang(), body, response -> {
            progressLoader.dismiss();
            displayMessage(getString(R.string.str_card_added));
            setResult(RESULT_OK, new Intent().putExtra("isAdded", true));
            finish();
        }, error -> {
            progressLoader.dismiss();
            // A lost connection gets its own message. Any other error with a body shows the
            // server's trimmed text, and "please try again" is used when that text is empty.
            if (error instanceof NoConnectionError || error instanceof NetworkError) {
                displayMessage(getString(R.string.oops_connect_your_internet));
            } else if (error.networkResponse != null && error.networkResponse.data != null) {
                String message = UserApplication.trimMessage(new String(error.networkResponse.data));
                displayMessage(message.isEmpty() ? getString(R.string.please_try_again) : message);
            } else {
                displayMessage(getString(R.string.please_try_again));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Requested-With", "XMLHttpRequest");
                // The header is the stored token type and the access token joined by a space.
                headers.put("Authorization", getSharedPrefValue("token_type") + " " + getSharedPrefValue("access_token"));
                return headers;
            }
        };
        UserApplication.getInstance().addToRequestQueue(request);
    }

    @Override
    public void refreshTokenResponse(JSONObject tokenObj) {}

    @Override
    public String getToolbarTitle() {
        return getString(R.string.str_add_CarD_detail);
    }
}
