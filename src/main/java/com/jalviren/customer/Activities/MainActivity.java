package com.jalviren.customer.Activities;

import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalviren.customer.Activities.donate_us.DonateUsActivity;
import com.jalviren.customer.Activities.subscription.SubscriptionActivity;
import com.jalviren.customer.Fragments.ManageBankAccountActivity;
import com.jalviren.customer.Activities.document.view_doc.DocumentActivity;
import com.jalviren.customer.Activities.faq.FaqActivity;
import com.jalviren.customer.Activities.fav_block_driver.BlockDriverActivity;
import com.jalviren.customer.Activities.fav_block_driver.FavDriverActivity;
import com.jalviren.customer.Activities.notif_inbox.NotifActivity;
import com.jalviren.customer.Activities.refferal.ReferralActivity;
import com.jalviren.customer.Fragments.ScheduleRideFragment;
import com.jalviren.customer.R;
import com.jalviren.customer.UserApplication;
import com.jalviren.customer._base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Home: one button per screen that nothing else opens, then sign-out. An entry is a button in
 * activity_main and a click line here.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);
        hideBackBtn();
        checkAccountStatus();
        findViewById(R.id.btn_menu_cards).setOnClickListener(v -> startActivity(new Intent(this, ManageCardActivity.class)));
        findViewById(R.id.btn_menu_wallet).setOnClickListener(v -> startActivity(new Intent(this, WalletActivity.class)));
        findViewById(R.id.btn_menu_bank_account).setOnClickListener(v -> startActivity(new Intent(this, ManageBankAccountActivity.class)));
        findViewById(R.id.btn_menu_donate).setOnClickListener(v -> startActivity(new Intent(this, DonateUsActivity.class)));
        findViewById(R.id.btn_menu_faq).setOnClickListener(v -> startActivity(new Intent(this, FaqActivity.class)));
        findViewById(R.id.btn_menu_notifications).setOnClickListener(v -> startActivity(new Intent(this, NotifActivity.class)));
        findViewById(R.id.btn_menu_documents).setOnClickListener(v -> startActivity(new Intent(this, DocumentActivity.class)));
        findViewById(R.id.btn_menu_referral).setOnClickListener(v -> startActivity(new Intent(this, ReferralActivity.class)));
        findViewById(R.id.btn_menu_profile).setOnClickListener(v -> startActivity(new Intent(this, ProfileActivity.class)));
        findViewById(R.id.btn_menu_subscription).setOnClickListener(v -> startActivity(new Intent(this, SubscriptionActivity.class)));
        findViewById(R.id.btn_menu_history).setOnClickListener(v -> startActivity(new Intent(this, RideHistoryActivity.class).putExtra("tag", "past")));
        findViewById(R.id.btn_menu_upcoming).setOnClickListener(v -> getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ScheduleRideFragment()).addToBackStack(null).commit());
        findViewById(R.id.btn_menu_fav_drivers).setOnClickListener(v -> startActivity(new Intent(this, FavDriverActivity.class)));
        findViewById(R.id.btn_menu_block_drivers).setOnClickListener(v -> startActivity(new Intent(this, BlockDriverActivity.class)));
        findViewById(R.id.btn_menu_sign_out).setOnClickListener(v -> signOut());
    }

    private void signOut() {
        setSharedPrefValue("loggedIn", getString(R.string.False));
        startActivityWithNoHistory(this, WelcomeScreenActivity.class);
    }

    /**
     * Opens the account review when the backend says the account is not approved.
     */
    private void checkAccountStatus() {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                "https://service.example/api/user/request/check?lang=" + getAppLang(), null, response -> {
            if (!response.optString("account_status").equals("approved")) {
                startActivityWithNoHistory(this, AccountReviewActivity.class);
            }
        }, error -> {
            if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                refreshAccessToken(new JSONObject());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Requested-With", "XMLHttpRequest");
                headers.put("Authorization", createAuthorizationHeader());
                return headers;
            }
        };
        UserApplication.getInstance().addToRequestQueue(request);
    }

    @Override
    public void refreshTokenResponse(JSONObject jsonObject) {
        checkAccountStatus();
    }

    @Override
    public String getToolbarTitle() {
        return getString(R.string.main_title);
    }
}
