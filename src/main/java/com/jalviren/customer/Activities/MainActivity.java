package com.jalviren.customer.Activities;

import android.content.Intent;
import android.os.Bundle;

import com.jalviren.customer.Activities.donate_us.DonateUsActivity;
import com.jalviren.customer.Activities.subscription.SubscriptionActivity;
import com.jalviren.customer.Fragments.ManageBankAccountActivity;
import com.jalviren.customer.Activities.document.view_doc.DocumentActivity;
import com.jalviren.customer.Activities.faq.FaqActivity;
import com.jalviren.customer.Activities.notif_inbox.NotifActivity;
import com.jalviren.customer.Activities.refferal.ReferralActivity;
import com.jalviren.customer.Fragments.ScheduleRideFragment;
import com.jalviren.customer.R;
import com.jalviren.customer._base.BaseActivity;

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
        findViewById(R.id.btn_menu_sign_out).setOnClickListener(v -> signOut());
    }

    private void signOut() {
        setSharedPrefValue("loggedIn", getString(R.string.False));
        startActivityWithNoHistory(this, WelcomeScreenActivity.class);
    }

    @Override
    public void refreshTokenResponse(JSONObject jsonObject) {}

    @Override
    public String getToolbarTitle() {
        return getString(R.string.main_title);
    }
}
