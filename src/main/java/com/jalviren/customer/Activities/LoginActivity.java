/*
 * Signs the user in by phone or by email, together with a password, and stores the returned
 * session. The click handler checks the user field according to the chosen sign-in type and checks
 * that the password is not empty. login then posts form fields through Volley along with the
 * device's token and id. The error handler maps Volley error types and HTTP codes to messages. A
 * successful answer goes to handleResponse, which saves the profile and tokens, sets the loggedIn
 * flag and opens the home screen with no history.
 */
package com.jalviren.customer.Activities;

import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.widget.AppCompatEditText;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.hbb20.CountryCodePicker;
import com.jalviren.customer.R;
import com.jalviren.customer.UserApplication;
import com.jalviren.customer.Utils.Utilities;
import com.jalviren.customer._base.AuthBtnHandler;
import com.jalviren.customer._base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in with a phone number (with dial code) or an email, and a password. On success the
 * session is stored as sign-up stores it and the home screen opens.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Holds the phone or email choice. getAuthType returns "phone" for phone sign-in.
     */
    AuthBtnHandler authBtnHandler;
    AppCompatEditText etUser, etPassword;
    /**
     * Supplies the dial code that is put in front of a phone number.
     */
    CountryCodePicker mcpp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login);
        super.onCreate(savedInstanceState);
        etUser = findViewById(R.id.et_user_phone);
        etPassword = findViewById(R.id.et_password);
        mcpp = findViewById(R.id.mcpp);
        authBtnHandler = new AuthBtnHandler(this);
        authBtnHandler.setChipListner();
        findViewById(R.id.btn_login).setOnClickListener(v -> {
            String user = etUser.getText().toString().trim();
            boolean byPhone = authBtnHandler.getAuthType().equals("phone");
            // A phone number is only checked for being non-empty, while an email must pass
            // Utilities.isValidEmail.
            if (byPhone && user.isEmpty()) {
                displayMessage(getString(R.string.str_enter_phone));
            } else if (!byPhone && !Utilities.isValidEmail(user)) {
                displayMessage(getString(R.string.not_valid_email));
            } else if (etPassword.getText().toString().equals("")) {
                displayMessage(getString(R.string.password_validation));
            } else {
                // The mobile number is sent as sign-up sends it: the dial code joined to the number.
                login(byPhone ? "mobile" : "email", byPhone ? mcpp.getSelectedCountryCodeWithPlus() + user : user,
                        etPassword.getText().toString());
            }
        });
    }

    private void login(String userKey, String userValue, String password) {
        progressLoader.show();
        StringRequest request = new StringRequest(Request.Method.POST, "https://rides.example/api/user/login",
                response -> {
                    progressLoader.dismiss();
                    try {
                        handleResponse(new JSONObject(response));
                    } catch (JSONException e) {
                        displayMessage(getString(R.string.something_went_wrong));
                    }
                }, error -> {
            progressLoader.dismiss();
            // Volley's NoConnectionError extends NetworkError, so this first test catches both.
            if (error instanceof NoConnectionError || error instanceof NetworkError) {
                displayMessage(getString(R.string.oops_connect_your_internet));
            } else if (error instanceof TimeoutError) {
                displayMessage(getString(R.string.please_try_again));
            } else if (error.networkResponse != null) {
                try {
                    // The body is parsed before the code is checked. A 503 whose body is not JSON
                    // therefore shows "something went wrong", not the server-down text.
                    JSONObject body = new JSONObject(new String(error.networkResponse.data));
                    switch (error.networkResponse.statusCode) {
                        case 400:
                        case 401:
                        case 405:
                        case 422:
                        case 500:
                            // These codes show the server's own "message", or a generic text when
                            // it has none.
                            displayMessage(body.optString("message", getString(R.string.something_went_wrong)));
                            break;
                        case 503:
                            displayMessage(getString(R.string.server_down));
                            break;
                        default:
                            displayMessage(getString(R.string.please_try_again));
                            break;
                    }
                } catch (JSONException e) {
                    displayMessage(getString(R.string.something_went_wrong));
                }
            } else {
                displayMessage(getString(R.string.something_went_wrong));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                String deviceToken = getSharedPrefValue("device_token");
                Map<String, String> params = new HashMap<>();
                params.put(userKey, userValue);
                params.put("password", password);
                // An empty stored device token is replaced by a fixed text, so the field is never
                // blank.
                params.put("device_token", deviceToken.isEmpty() ? "COULD NOT GET FCM TOKEN" : deviceToken);
                // String.valueOf turns a null ANDROID_ID into the text "null" instead of leaving
                // the field out.
                params.put("device_id", String.valueOf(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)));
                params.put("device_type", "android");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // No Authorization header is sent, because no token exists before sign-in.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Requested-With", "XMLHttpRequest");
                return headers;
            }
        };
        UserApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Stores the same preferences as RegisterActivity.handleResponse, with the same defaults.
     */
    private void handleResponse(JSONObject response) {
        String[] sameName = {"driver_job_code", "driver_name", "dob", "address", "vehicle_make", "vehicle_number",
                "reward_points", "access_token", "refresh_token", "id", "first_name", "last_name", "email", "mobile",
                "wallet_balance", "payment_mode", "sos", "gender_pref"};
        for (String key : sameName) {
            setSharedPrefValue(key, response.optString(key));
        }
        // Falls back to "Bearer" when the answer has no token type, so later Authorization headers
        // always have a scheme.
        setSharedPrefValue("token_type", response.optString("token_type").isEmpty() ? "Bearer" : response.optString("token_type"));
        setSharedPrefValue("picture", "https://rides.example/storage/" + response.optString("picture"));
        // Falls back to "$" when the answer has no currency.
        setSharedPrefValue("currency", response.optString("currency").isEmpty() ? "$" : response.optString("currency"));
        setSharedPrefValue("user_gender", response.optString("gender"));
        // The loggedIn flag is set only after every other value is stored, right before the home
        // screen opens.
        setSharedPrefValue("loggedIn", getString(R.string.True));
        startActivityWithNoHistory(this, MainActivity.class);
    }

    @Override
    public void refreshTokenResponse(JSONObject jsonObject) {}

    @Override
    public String getToolbarTitle() {
        return getString(R.string.login_title);
    }
}
