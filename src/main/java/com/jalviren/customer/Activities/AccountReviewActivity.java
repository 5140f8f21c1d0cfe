/*
 * Shows the waiting-for-approval screen and polls the account status endpoint until the account is
 * approved, then moves on to MainActivity. Each onResume posts a self-repeating check to the
 * shared handler, and onPause clears that handler's queue, so polling only runs while the screen
 * is in the foreground. Statuses other than approval change the cause text and which action
 * buttons are visible. A 401 reply asks the base class to refresh the token, and
 * refreshTokenResponse routes the "checkStatus" tag back into a new check. The support button
 * reads a number from shared preferences and places a call, requesting CALL_PHONE first when
 * needed.
 */
package com.jalviren.customer.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalviren.customer.Activities.document.upload_doc.UploadDocumentActivity;
import com.jalviren.customer.Activities.subscription.SubscriptionActivity;
import com.jalviren.customer.Helper.SharedHelper;
import com.jalviren.customer.R;
import com.jalviren.customer.UserApplication;
import com.jalviren.customer._base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountReviewActivity extends BaseActivity {
    /**
     * Milliseconds used both before the first check and between checks, so a resume at t=0 checks
     * at 3000, 6000, 9000 and so on.
     */
    private static final int STATUS_CHECK_DELAY_MS = 3000;
    /**
     * Created lazily in onResume and kept across pause/resume cycles; every polling runnable is
     * posted here so onPause can cancel them all with one call.
     */
    public Handler handler;
    /**
     * Matched again in onRequestPermissionsResult to recognise the CALL_PHONE answer.
     */
    private static final int REQUEST_CALL_PERMISSION = 1;
    Button logoutBtn, resubmitDocBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_waiting_for_approval);
        super.onCreate(savedInstanceState);
        logoutBtn = findViewById(R.id.logoutBtn);
        resubmitDocBtn = findViewById(R.id.resubmitDocBtn);

        // Logging out stores the False string under "loggedIn" and clears the task, so Back cannot
        // return to this screen.
        logoutBtn.setOnClickListener(v -> {
            SharedHelper.putKey(this, "loggedIn", getString(R.string.False));
            Intent goIntent = new Intent(this, WelcomeScreenActivity.class);
            goIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(goIntent);
            finish();
        });

        resubmitDocBtn.setOnClickListener(view -> {
            startActivity(new Intent(this, UploadDocumentActivity.class));
        });

        findViewById(R.id.subsc_btn).setOnClickListener(v -> {
            startActivity(new Intent(this, SubscriptionActivity.class));
        });
        hideBackBtn();
        findViewById(R.id.btn_call_support).setOnClickListener(v -> initCall());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The field survives onPause, which only empties the handler's queue, so later resumes
        // reuse the same handler.
        if (handler == null) {
            handler = new Handler();
        }
        // With the queue emptied on every pause, each resume starts exactly one new polling chain.
        startStatusCheck();
    }

    // Polls the account status repeatedly until the activity is paused.
    private void startStatusCheck() {
        if (handler != null) {
            // The runnable reposts itself after each check, so the chain runs until the callbacks
            // are removed. The next check is scheduled as soon as the request is queued, not when
            // its reply arrives, so a reply slower than 3 s overlaps the next request.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkStatus();
                    if (handler != null) {
                        handler.postDelayed(this, STATUS_CHECK_DELAY_MS);
                    }
                }
            }, STATUS_CHECK_DELAY_MS);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (handler != null) {
            // A null token removes every pending callback and message, which ends the polling
            // chain.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void checkStatus() {
        String request_url = "https://service.example/api/user/request/check" + "?lang=" + getAppLang();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                request_url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("CheckStatus", response.toString() + "");
                        // optString yields an empty string for an absent field, which matches no
                        // case in handleStatus and leaves the screen unchanged.
                        if (response.optString("account_status").equals("approved")) {
                            handler.removeMessages(0);
                            startActivityWithNoHistory(AccountReviewActivity.this, MainActivity.class);
                        } else {
                            handleStatus(response.optString("account_status"));
                        }
                    }
                }, error -> {
            Log.v("Error", error.toString());
            // Both connection failures show the same message, and polling continues through the
            // runnable already posted.
            if (error instanceof NoConnectionError) {
                displayMessage(getString(R.string.oops_connect_your_internet));
            } else if (error instanceof NetworkError) {
                displayMessage(getString(R.string.oops_connect_your_internet));
            } else if (error instanceof TimeoutError) {
                // A timeout re-sends at once, on top of the check the polling chain will still
                // make.
                checkStatus();
            } else if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                try {
                    refreshAccessToken(new JSONObject().put("tag", "checkStatus"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Requested-With", "XMLHttpRequest");
                // The authorization value is built afresh for each request, so a refreshed token
                // is picked up on the next poll.
                headers.put("Authorization", createAuthorizationHeader());
                return headers;
            }
        };
        UserApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * The empty body ignores Back, so the screen can only be left through its buttons.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Unknown statuses match no case and change nothing. Onboarding and verify_email hide the
     * other action buttons, while the remaining cases only reveal their own button and leave any
     * earlier ones as they were.
     */
    private void handleStatus(String status) {
        Log.i("handleStatus", status);
        switch (status) {
            case "verify_email":
                handleEmailNotVerifiedCase();
                break;
            case "doc_required":
                ((TextView) findViewById(R.id.tv_acc_cause)).setText(getString(R.string.cause_doc_req));
                findViewById(R.id.resubmitDocBtn).setVisibility(View.VISIBLE);
                break;
            case "onboarding":
                ((TextView) findViewById(R.id.tv_acc_cause)).setText(getString(R.string.cause_new_acc));
                setVisibility(R.id.btn_call_support, View.GONE);
                setVisibility(R.id.btn_pay_charges, View.GONE);
                setVisibility(R.id.subsc_btn, View.GONE);
                setVisibility(R.id.resubmitDocBtn, View.GONE);
                break;

            // Both statuses share one cause message and reveal the support button.
            case "suspended":
            case "violation":
                ((TextView) findViewById(R.id.tv_acc_cause)).setText(getString(R.string.cause_term_voilation));
                setVisibility(R.id.btn_call_support, View.VISIBLE);
                break;

            case "low_balance":
                ((TextView) findViewById(R.id.tv_acc_cause)).setText(getString(R.string.cause_non_pay));
                findViewById(R.id.btn_pay_charges).setVisibility(View.VISIBLE);
                break;

            case "subscription_expired":
                ((TextView) findViewById(R.id.tv_acc_cause)).setText(getString(R.string.cause_subsc_expire));
                findViewById(R.id.subsc_btn).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * An unverified email shows the verification text and leaves support as the only visible
     * action.
     */
    private void handleEmailNotVerifiedCase() {
        setTextInTv(R.id.tv_acc_cause, getString(R.string.email_Verification_text));
        setVisibility(R.id.btn_call_support, View.VISIBLE);

        setVisibility(R.id.btn_pay_charges, View.GONE);
        setVisibility(R.id.subsc_btn, View.GONE);
        setVisibility(R.id.resubmitDocBtn, View.GONE);
    }

    /**
     * Takes a View so it can act as a click handler, and opens the wallet for pending charges.
     */
    public void paypending(View view) {
        startActivity(new Intent(this, WalletActivity.class));
    }

    @Override
    public void refreshTokenResponse(JSONObject response) {
        try {
            String tag = response.getString("tag");
            switch (tag) {
                case "checkStatus":
                    checkStatus();
                    break;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public String getToolbarTitle() {
        return getString(R.string.account_verification);
    }

    private void initCall() {
        // When the stored number fails the check, a dialog apologises instead of dialing.
        String phn = getSharedPrefValue("customer_support_number");
        if (isValidPhoneNumber(phn)) {
            requestCallPermission();
        } else {
            showAlertDialog(getString(R.string.app_name), R.mipmap.ic_launcher, getString(R.string.sorry_for_inconvinent),
                    getString(R.string.ok), (dialog, which) -> {
                        dialog.dismiss();
                    });
        }
    }

    private boolean isValidPhoneNumber(String phoneNumber) {
        // Rejects null, the literal text "null" in any letter case, and the empty string.
        return phoneNumber != null && !phoneNumber.equalsIgnoreCase("null") &&
                !phoneNumber.equalsIgnoreCase("") && phoneNumber.length() > 0;
    }

    private void requestCallPermission() {
        // ACTION_CALL needs CALL_PHONE. If it is not yet granted, the call is placed later from
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PERMISSION);
        } else {
            // The number is read from preferences again here rather than passed in from initCall.
            makePhoneCall(getSharedPrefValue("customer_support_number"));
        }
    }

    private void makePhoneCall(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        // The tel: scheme lets the dialer place the call directly to the given number.
        intent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
    }

    private void showAlertDialog(String title, int iconResourceId, String message,
                                 String positiveButtonText, DialogInterface.OnClickListener positiveButtonClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setIcon(iconResourceId)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveButtonText, positiveButtonClickListener);

        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CALL_PERMISSION:
                // An empty result array, which comes from an interrupted request, is treated the
                // same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    makePhoneCall(getSharedPrefValue("customer_support_number"));
                } else {
                    displayMessage(getString(R.string.call_permission_denied_by_you));
                }
                break;
        }
    }
}
