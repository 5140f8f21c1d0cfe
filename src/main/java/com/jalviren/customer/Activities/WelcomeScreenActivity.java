/*
 * Runs the app's entry screen. Controls lead to login, sign-up, a WhatsApp chat and the terms
 * page, and onCreate starts a single request for the server's list of settings. When the list
 * arrives, onResponse goes through every key/value entry and stores the keys it recognises as
 * preferences for other screens. It also fills three five-slot lists with onboarding image links,
 * titles and descriptions. Only a successful response leads to setOnboarding, which builds the
 * carousel pages from the filled slots through getOnBoardingImagesList. The progress loader is
 * shown before the request and dismissed on the success, error-status and failure paths.
 */
package com.jalviren.customer.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jalviren.customer.API.RetrofitClientApi;
import com.jalviren.customer.Helper.SharedHelper;
import com.jalviren.customer.Models.ConstData;
import com.jalviren.customer.Models.ConstDataResponse;
import com.jalviren.customer.Models.OnBoardModel;
import com.jalviren.customer.R;
import com.jalviren.customer._base.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import you.thiago.carouselview.CarouselView;

/**
 * Entry screen built on BaseActivity. progressLoader, getAppLang, setSharedPrefValue and
 * isSwitchEnable are used here without being declared, so they come from the base class, and the
 * base class also requires the two overrides near the end.
 */
public class WelcomeScreenActivity extends BaseActivity {


    AppCompatButton loginButton, signUpButton;
    TextView tnc;
    /**
     * Holds a single slot until the first successful response. It is then replaced by an array
     * sized to the entry count, where index i holds the key of entry i.
     */
    String key[] = new String[1];
    /**
     * Only row 0 is used. Each response replaces it with one value per entry, aligned by index
     * with key, so key[i] and value[0][i] always describe the same entry.
     */
    final String value[][] = new String[1][1];

    /**
     * Slot 0 to 4 is one onboarding page, and the same index in all three lists belongs to that
     * page. An empty string means the server gave nothing for that slot.
     */
    ArrayList<String> onBoardImagesUrl, onBoardTitle, onBoardDesc;

    /**
     * The lists are created before onCreate, one empty entry for each of the five onboarding
     * pages, so the network callback always has lists to fill.
     */
    public WelcomeScreenActivity() {
        // Collections.nCopies returns a list that cannot be changed, so it is copied into an
        // ArrayList. Without the copy, the set calls in onResponse would fail.
        onBoardImagesUrl = new ArrayList<>(Collections.nCopies(5, ""));
        onBoardTitle = new ArrayList<>(Collections.nCopies(5, ""));
        onBoardDesc = new ArrayList<>(Collections.nCopies(5, ""));
    }

    /**
     * Wires the screen's controls and then starts the settings request. The request returns at
     * once, and its results arrive later in the callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is installed before BaseActivity.onCreate runs, so the views exist while the
        // base class sets itself up. Moving this line after the super call changes what that call
        // can see.
        setContentView(R.layout.activity_welcome_screen);
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();
        // These flags let the content lay out behind the status bar while keeping insets stable as
        // system bars change.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        loginButton = findViewById(R.id.sign_in_btn);
        signUpButton = findViewById(R.id.sign_up_btn);
        tnc = findViewById(R.id.tnc);
        loginButton.setOnClickListener(v -> {
            // CLEAR_TOP closes any activities above an existing LoginActivity in the task and
            // brings that instance forward instead of stacking a second one.
            startActivity(new Intent(WelcomeScreenActivity.this, LoginActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            // Must follow startActivity to take effect. The new screen slides in from the right
            // while this one stays still.
            overridePendingTransition(R.anim.slide_in_right, R.anim.anim_nothing);

        });

        signUpButton.setOnClickListener(v -> {
            // RegisterActivity gets two extras: a boolean signup flag and a viewpager extra sent
            // as the text "yes", not as a boolean, so any reader must read it as a string.
            startActivity(new Intent(WelcomeScreenActivity.this, RegisterActivity.class)
                    .putExtra("signup", true)
                    .putExtra("viewpager", "yes")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            overridePendingTransition(R.anim.slide_in_right, R.anim.anim_nothing);
        });

        // This control has no field, so its listener is attached straight to the view looked up by
        // id.
        findViewById(R.id.sign_up_btn_whatsapp).setOnClickListener(v -> openWhatsapp());

        tnc.setOnClickListener(v -> {
            Intent intent = new Intent(this, WebViewActivity.class);
            // The page value "terms_page" matches the preference name under which onResponse
            // stores the server's user_terms value.
            intent.putExtra("page", "terms_page");
            // page_name is passed as text; WebViewActivity reads it as a string extra.
            intent.putExtra("page_name", getString(R.string.terms_amp_conditions));
            startActivity(intent);
        });

        // Applies the slide-in animation to the transition that brought this activity up.
        overridePendingTransition(R.anim.slide_in_right, R.anim.anim_nothing);
        // Fills the stored settings and, if the response succeeds, the onboarding carousel.
        getconstdata();

    }

    /**
     * Opens a WhatsApp chat link for a fixed number through a VIEW intent. If no app can handle
     * the link, startActivity throws; the exception is caught and printed, and the screen stays as
     * it is.
     */
    private void openWhatsapp() {
        try {
            Intent sendIntent = new Intent("android.intent.action.VIEW");
            String url = "http://api.whatsapp.com/send?phone=" + "+15550100000" + "";
            sendIntent.setData(Uri.parse(url));
            startActivity(sendIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the loader and queues one settings request for the current app language. No result is
     * returned, and everything happens in the callback. Calling it again sends a fresh request,
     * whose entries overwrite stored values and onboarding slots of the same key.
     */
    public void getconstdata() {
        progressLoader.show();
        // enqueue runs the call off the main thread. Retrofit on Android delivers the callbacks on
        // the main thread, which is why the callback can touch views directly.
        RetrofitClientApi.getInstance().getApi().getconstdata(getAppLang()).enqueue(new Callback<ConstDataResponse>() {
            // Turns one response into stored preferences and onboarding slots, then shows the
            // carousel.
            @Override
            public void onResponse(Call<ConstDataResponse> call, Response<ConstDataResponse> response) {

                // Only HTTP 2xx responses are parsed. Any other status just dismisses the loader,
                // so no settings are stored and no carousel is built.
                if (response.isSuccessful()) {
                    List<ConstData> data = response.body().getData();
                    // Server ids are kept only for this response. They are read back for the five
                    // customer cancel reasons, whose ids are stored as text.
                    int id[] = new int[data.size()];
                    key = new String[data.size()];
                    value[0] = new String[data.size()];

                    // The blocks have no else, so each entry is tested against every key below. A
                    // key matched nowhere is dropped. If the same key appears twice, the later
                    // entry overwrites the earlier one.
                    for (int i = 0; i < data.size(); i++) {
                        key[i] = data.get(i).getKey();
                        value[0][i] = data.get(i).getValue();
                        id[i] = data.get(i).getId();

                        // Some keys are renamed on storage. user_privacy is saved as privacy_page
                        // and user_terms as terms_page, so readers must use the stored name, not
                        // the server key.
                        if(key[i].equals("user_privacy")){
                            SharedHelper.putKey(WelcomeScreenActivity.this, "privacy_page", value[0][i]);
                        }

                        if(key[i].equals("user_terms")){
                            SharedHelper.putKey(WelcomeScreenActivity.this, "terms_page", value[0][i]);
                        }

                        // Most keys are saved through SharedHelper.putKey under the server's own
                        // name. Others further down go through the inherited setSharedPrefValue,
                        // so a changed key should keep the helper it already uses.
                        if (key[i].equals("verification")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "verification", value[0][i]);
                        }
                        if (key[i].equals("twilio_verification")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "twilio_verification", value[0][i]);
                        }
                        if (key[i].equals("wallet_suggestion1")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "wallet_suggestion1", value[0][i]);
                        }
                        if (key[i].equals("wallet_suggestion2")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "wallet_suggestion2", value[0][i]);
                        }
                        if (key[i].equals("wallet_suggestion3")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "wallet_suggestion3", value[0][i]);
                        }
                        if (key[i].equals("country_code")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "country_code", value[0][i]);
                        }
                        if (key[i].equals("delivery_note")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "delivery_note", value[0][i]);
                        }

                        if (key[i].equals("wallet_sharing")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "wallet_sharing", value[0][i]);
                        }


                        // This if has no braces. Only the single putKey call below depends on it.
                        if (key[i].equals("whatsapp_support"))
                            SharedHelper.putKey(WelcomeScreenActivity.this, "whatsapp_support", value[0][i]);

                        if (key[i].equals("whatsapp_number")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "whatsapp_number", value[0][i]);
                        }

                        if (key[i].equals("contact_email")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "contact_email", value[0][i]);
                        }

                        if (key[i].equals("tawk_support")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "tawk_support", value[0][i]);
                        }

                        if (key[i].equals("tawk_live")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "tawk_live", value[0][i]);
                        }

                        if (key[i].equals("rave_country")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "rave_country", value[0][i]);
                        }
                        if (key[i].equals("rave_currency")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "rave_currency", value[0][i]);
                        }

                        if (key[i].equals("araka")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "araka", value[0][i]);
                        }
                        if (key[i].equals("mtn")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "mtn", value[0][i]);
                        }
                        if (key[i].equals("paydunya")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "paydunya", value[0][i]);
                        }
                        if (key[i].equals("gender_pref_enabled")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "gender_pref_enabled", value[0][i]);
                        }
                        if (key[i].equals("cancel_reason")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "cancel_reason", value[0][i]);
                        }
                        if (key[i].equals("cancel_reason_customer_1")) {
                            // The reason text and the entry's server id are stored under separate
                            // names. For example, an entry with id 42 and key
                            // cancel_reason_customer_1 stores its text under
                            // cancel_reason_customer_1 and "42" under cust_id_one.
                            setSharedPrefValue("cancel_reason_customer_1", value[0][i]);
                            setSharedPrefValue("cust_id_one", String.valueOf(id[i]));

                        }
                        if (key[i].equals("cancel_reason_customer_2")) {
                            setSharedPrefValue("cancel_reason_customer_2", value[0][i]);
                            setSharedPrefValue("cust_id_two", String.valueOf(id[i]));
                        }
                        if (key[i].equals("cancel_reason_customer_3")) {
                            setSharedPrefValue("cancel_reason_customer_3", value[0][i]);
                            setSharedPrefValue("cust_id_three", String.valueOf(id[i]));
                        }
                        if (key[i].equals("cancel_reason_customer_4")) {
                            setSharedPrefValue("cancel_reason_customer_4", value[0][i]);
                            setSharedPrefValue("cust_id_four", String.valueOf(id[i]));

                        }
                        if (key[i].equals("cancel_reason_customer_5")) {
                            setSharedPrefValue("cancel_reason_customer_5", value[0][i]);
                            setSharedPrefValue("cust_id_five", String.valueOf(id[i]));
                        }
                        if (key[i].equals("schedule_booking")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "schedule_booking", value[0][i]);
                        }
                        // Each onboarding entry is stored at its page, whatever order the keys
                        // arrive in.
                        if (key[i].equals("onboarding_user_image1")) {
                            // For example, if onboarding_user_image3 arrives first, its link still
                            // goes to slot 2, so page 3's image lines up with
                            // onboarding_user_title3 and onboarding_user_description3.
                            onBoardImagesUrl.set(0, value[0][i]);
                        }
                        if (key[i].equals("onboarding_user_image2")) {
                            onBoardImagesUrl.set(1, value[0][i]);
                        }
                        if (key[i].equals("onboarding_user_image3")) {
                            onBoardImagesUrl.set(2, value[0][i]);
                        }
                        if (key[i].equals("onboarding_user_image4")) {
                            onBoardImagesUrl.set(3, value[0][i]);
                        }
                        if (key[i].equals("onboarding_user_image5")) {
                            onBoardImagesUrl.set(4, value[0][i]);
                        }
                        if (key[i].equals("onboarding_user_title1")) {
                            onBoardTitle.set(0, value[0][i]);
                        }
                        if (key[i].equals("onboarding_user_title2")) {
                            onBoardTitle.set(1, value[0][i]);
                        }
                        if (key[i].equals("onboarding_user_title3")) {
                            onBoardTitle.set(2, value[0][i]);
                        }
                        if (key[i].equals("onboarding_user_title4")) {
                            onBoardTitle.set(3, value[0][i]);
                        }
                        if (key[i].equals("onboarding_user_title5")) {
                            onBoardTitle.set(4, value[0][i]);
                        }
                        if (key[i].equals("onboarding_user_description1")) {
                            onBoardDesc.set(0, value[0][i]);
                        }
                        if (key[i].equals("onboarding_user_description2")) {
                            onBoardDesc.set(1, value[0][i]);
                        }
                        if (key[i].equals("onboarding_user_description3")) {
                            onBoardDesc.set(2, value[0][i]);
                        }
                        if (key[i].equals("onboarding_user_description4")) {
                            onBoardDesc.set(3, value[0][i]);
                        }
                        if (key[i].equals("onboarding_user_description5")) {
                            onBoardDesc.set(4, value[0][i]);
                        }
                        // Runs once per entry, after that entry's stores, so it logs the
                        // terms_page value as saved so far.
                        Log.v("Terms", SharedHelper.getKey(WelcomeScreenActivity.this, "terms_page"));

                        if (key[i].equals("stc")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "stc", value[0][i]);
                        }
                        if (key[i].equals("payu")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "payu", value[0][i]);
                        }
                        if (key[i].equals("customer_support")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "customer_support", value[0][i]);
                        }

                        if (key[i].equals("customer_support_number")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "customer_support_number", value[0][i]);
                        }
                        if (key[i].equals("distance_system")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "distance_system", value[0][i]);
                        }
                        if (key[i].equals("gender")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "gender", value[0][i]);
                        }
                        if (key[i].equals("booking_pre_payment")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "booking_pre_payment", value[0][i]);
                        }
                        if (key[i].equals("booking_fee")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "booking_fee", value[0][i]);
                        }
                        if (key[i].equals("booking_amount_visibility")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "booking_amount_visibility", value[0][i]);
                        }
                        if (key[i].equals("customer_pic_mandatory")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "customer_pic_mandatory", value[0][i]);
                        }

                        if (key[i].equals("driver_pic_mandatory")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "driver_pic_mandatory", value[0][i]);
                        }
                        if (key[i].equals("driver_disposal_phone")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "driver_disposal_phone", value[0][i]);
                        }
                        if (key[i].equals("driver_at_disposal")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "driver_at_disposal", value[0][i]);
                        }
                        if (key[i].equals("wallet")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "wallet", value[0][i]);
                        }
                        if (key[i].equals("wallet_and_coupon")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "wallet_and_coupon", value[0][i]);
                        }
                        if (key[i].equals("customer_vehicle_info")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "customer_vehicle_info", value[0][i]);
                        }
                        if (key[i].equals("CASH")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "CASH", value[0][i]);
                        }
                        if (key[i].equals("customer_review")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "customer_review", value[0][i]);
                        }
                        if (key[i].equals("driver_review")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "driver_review", value[0][i]);
                        }
                        if (key[i].equals("pay_mob")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "pay_mob", value[0][i]);
                        }
                        if (key[i].equals("mlajan")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "mlajan", value[0][i]);
                        }
                        if (key[i].equals("email_field")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "email_field", value[0][i]);
                        }

                        if (key[i].equals("show_driver_amount_flow")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "show_driver_amount_flow", value[0][i]);
                        }

                        if (key[i].equals("user_verification")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "user_verification", value[0][i]);
                        }

                        if (key[i].equals("rider_faq")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "rider_faq", value[0][i]);
                        }

                        if (key[i].equals("chat_option_ride_start")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "chat_option_ride_start", value[0][i]);
                        }
                        if (key[i].equals("call_option_ride_start")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "call_option_ride_start", value[0][i]);
                        }
                        if (key[i].equals("booking_prepayment_method")) {
                            SharedHelper.putKey(WelcomeScreenActivity.this, "booking_prepayment_method", value[0][i]);
                        }
                        if(key[i].equals("promocode")) {
                            setSharedPrefValue("promocode", value[0][i]);
                        }
                        if(key[i].equals("favourite_driver")) {
                            setSharedPrefValue("favourite_driver", value[0][i]);
                        }
                        if(key[i].equals("dont_disturb_user")) {
                            setSharedPrefValue("dont_disturb_user", value[0][i]);
                        }
                        if(key[i].equals("gender_pref_run_time")) {
                            setSharedPrefValue("gender_pref_run_time", value[0][i]);
                        }
                        if(key[i].equals("currency_symbol")) {
                            setSharedPrefValue("currency_symbol", value[0][i]);
                        }
                        if(key[i].equals("block_driver")) {
                            setSharedPrefValue("block_driver", value[0][i]);
                        }
                        if(key[i].equals("rider_subscription_module")) {
                            setSharedPrefValue("rider_subscription_module", value[0][i]);
                        }
                        if(key[i].equals("code_base_job_req")) {
                            setSharedPrefValue("code_base_job_req", value[0][i]);
                        }
                        if(key[i].equals("user_referral")) {
                            setSharedPrefValue("user_referral", value[0][i]);
                        }
                        if(key[i].equals("passenger_image_camera")) {
                            setSharedPrefValue("passenger_image_camera", value[0][i]);
                        }
                        if(key[i].equals("return_trip")) {
                            setSharedPrefValue("return_trip", value[0][i]);
                        }
                        if(key[i].equals("cancellation_deduction")) {
                            setSharedPrefValue("cancellation_deduction", value[0][i]);
                        }
                        if(key[i].equals("cancellation_amount")) {
                            setSharedPrefValue("cancellation_amount", value[0][i]);
                        }
                        if(key[i].equals("cancellation_time")) {
                            setSharedPrefValue("cancellation_time", value[0][i]);
                        }
                        // The flag is stored first, so isSwitchEnable reads the new value. A true
                        // reading hides the sign-in button with GONE; otherwise the button is
                        // shown.
                        if(key[i].equals("user_login_disable")) {
                            setSharedPrefValue("user_login_disable", value[0][i]);
                            findViewById(R.id.sign_in_btn).setVisibility(isSwitchEnable("user_login_disable") ? View.GONE : View.VISIBLE);
                        }
                        if(key[i].equals("user_signup_disable")) {
                            setSharedPrefValue("user_signup_disable", value[0][i]);
                            // Same pattern as the login flag, applied to the sign-up button.
                            findViewById(R.id.sign_up_btn).setVisibility(isSwitchEnable("user_signup_disable") ? View.GONE : View.VISIBLE);
                        }
                        if(key[i].equals("round_off_value")) {
                            setSharedPrefValue("round_off_value", value[0][i]);
                        }
                        if(key[i].equals("address_user")) {
                            setSharedPrefValue("address_user", value[0][i]);
                        }
                        if(key[i].equals("dob_user")) {
                            setSharedPrefValue("dob_user", value[0][i]);
                        }
                        if(key[i].equals("show_pending_schedule_jobs_passenger")) {
                            setSharedPrefValue("show_pending_schedule_jobs_passenger", value[0][i]);
                        }
                        if(key[i].equals("round_value_ceiling_floor")) {
                            setSharedPrefValue("round_value_ceiling_floor", value[0][i]);
                        }
                        if(key[i].equals("app_auth_preset")) {
                            setSharedPrefValue("app_auth_preset", value[0][i]);
                        }
                        if(key[i].equals("pin_loc_map")) {
                            setSharedPrefValue("pin_loc_map", value[0][i]);
                        }
                        if(key[i].equals("cat_app_rental")) {
                            setSharedPrefValue("cat_app_rental", value[0][i]);
                        }
                        if(key[i].equals("driver_code_signup")) {
                            setSharedPrefValue("driver_code_signup", value[0][i]);
                        }
                        if(key[i].equals("manage_card_passenger")) {
                            setSharedPrefValue("manage_card_passenger", value[0][i]);
                        }
                        if(key[i].equals("show_rate_card_pricing_struct")) {
                            setSharedPrefValue("show_rate_card_pricing_struct", value[0][i]);
                        }
                        if(key[i].equals("cat_app_personal_care")) {
                            setSharedPrefValue("cat_app_personal_care", value[0][i]);
                        }
                        if(key[i].equals("cat_app_medical_health")) {
                            setSharedPrefValue("cat_app_medical_health", value[0][i]);
                        }
                        if(key[i].equals("cat_app_education_training")) {
                            setSharedPrefValue("cat_app_education_training", value[0][i]);
                        }
                        if(key[i].equals("cat_app_consulting")) {
                            setSharedPrefValue("cat_app_consulting", value[0][i]);
                        }
                        if(key[i].equals("cat_app_cleaning_services")) {
                            setSharedPrefValue("cat_app_cleaning_services", value[0][i]);
                        }
                        if(key[i].equals("cat_app_maintenance")) {
                            setSharedPrefValue("cat_app_maintenance", value[0][i]);
                        }
                        if(key[i].equals("cat_app_construction")) {
                            setSharedPrefValue("cat_app_construction", value[0][i]);
                        }
                        if(key[i].equals("cat_app_security")) {
                            setSharedPrefValue("cat_app_security", value[0][i]);
                        }
                        if(key[i].equals("cat_app_landscaping")) {
                            setSharedPrefValue("cat_app_landscaping", value[0][i]);
                        }
                        if(key[i].equals("cat_app_garden")) {
                            setSharedPrefValue("cat_app_garden", value[0][i]);
                        }
                        if(key[i].equals("cat_app_outdoor_construction")) {
                            setSharedPrefValue("cat_app_outdoor_construction", value[0][i]);
                        }
                        if(key[i].equals("cat_app_exterior_design")) {
                            setSharedPrefValue("cat_app_exterior_design", value[0][i]);
                        }
                        if(key[i].equals("round_value_nearest_ten")) {
                            setSharedPrefValue("round_value_nearest_ten", value[0][i]);
                        }
                        if(key[i].equals("email_address_support")){
                            setSharedPrefValue("email_address_support",value[0][i]);
                        }
                        if(key[i].equals("strike_est_amt")){
                            setSharedPrefValue("strike_est_amt",value[0][i]);
                        }
                        if(key[i].equals("whatsapp_booking")){
                            setSharedPrefValue("whatsapp_booking",value[0][i]);
                        }
                        if(key[i].equals("whatsapp_booking_number")){
                            setSharedPrefValue("whatsapp_booking_number",value[0][i]);
                        }
                        if(key[i].equals("show_driver_documents_user")){
                            setSharedPrefValue("show_driver_documents_user",value[0][i]);
                        }
                        if(key[i].equals("show_vehicle_image_user")){
                            setSharedPrefValue("show_vehicle_image_user",value[0][i]);
                        }
                        if(key[i].equals("swish_card")){
                            setSharedPrefValue("swish_card",value[0][i]);
                        }
                        // The payment and reward settings the wallet reads, under the server's names.
                        if (Arrays.asList("paypal", "paypal_client_id", "rave", "UPI", "razor", "mercado", "CARD", "razor_key",
                                "rave_publicKey", "rave_encryptionKey", "mercado_access_token",
                                "reward_point_customer").contains(key[i])) {
                            setSharedPrefValue(key[i], value[0][i]);
                        }
                        if(key[i].equals("donation_suggestion1")){
                            setSharedPrefValue("donation_suggestion1",value[0][i]);
                        }
                        if(key[i].equals("donation_suggestion2")){
                            setSharedPrefValue("donation_suggestion2",value[0][i]);
                        }
                        if(key[i].equals("donation_suggestion3")){
                            setSharedPrefValue("donation_suggestion3",value[0][i]);
                        }
                        if(key[i].equals("invoice")){
                            setSharedPrefValue("invoice",value[0][i]);
                        }
                        if(key[i].equals("report_images_driver")){
                            setSharedPrefValue("report_images_driver",value[0][i]);
                        }
                        if(key[i].equals("custom_amount_driver")){
                            setSharedPrefValue("custom_amount_driver",value[0][i]);
                        }
                    }
                    // The dismiss is wrapped so that an exception from it cannot stop
                    // setOnboarding from running.
                    try {
                        progressLoader.dismiss();
                    } catch (Exception ignored) {

                    }
                    // Runs only after the whole loop, so all five slots of each list hold their
                    // final values before pages are built.
                    setOnboarding();
                } else {
                    // An error status only hides the loader. The carousel is never set up, and
                    // earlier stored settings stay as they were.
                    progressLoader.dismiss();
                }
            }

            // Network or parsing failures only hide the loader. There is no retry, and the
            // carousel is left without pages.
            @Override
            public void onFailure(Call<ConstDataResponse> call, Throwable t) {
                try {
                    progressLoader.dismiss();
                } catch (Exception ignored) {
                }
            }
        });

    }

    /**
     * Required by BaseActivity. This screen takes no action on a refreshed token.
     */
    @Override
    public void refreshTokenResponse(JSONObject jsonObject) {

    }

    /**
     * Required by BaseActivity. This screen supplies no toolbar title and returns null.
     */
    @Override
    public String getToolbarTitle() {
        return null;
    }

    /**
     * Makes the status bar transparent. The window must draw system bar backgrounds for
     * setStatusBarColor to take effect, so the flag is added first.
     */
    private void changeStatusBarColor() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
    }

    /**
     * Gives the carousel a view factory and a page count. It must run after the onboarding lists
     * are filled, since both read them through getOnBoardingImagesList.
     */
    void setOnboarding() {
        CarouselView carouselView = findViewById(R.id.carouselView);
        carouselView.setViewListener(position -> {
            // A new list is built for each page from the current slots, and the model at this
            // position is read from it.
            final OnBoardModel onBoardModel = getOnBoardingImagesList().get(position);
            // The page is inflated with no parent, so nothing is attached here. The returned view
            // is handed to the carousel as the page.
            View customView = getLayoutInflater().inflate(R.layout.item_onboarding, null);
            final ImageView imgOnboard = customView.findViewById(R.id.img_onboard);
            // Inside the lambda, this is the activity, so Glide ties the load to the activity's
            // lifecycle. The bitmap is set only when ready; if loading fails, the image view keeps
            // what the layout gives it.
            Glide.with(this).asBitmap().load(onBoardModel.getOnBoardImagesUrl()).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    imgOnboard.setImageBitmap(resource);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
            });
            ((TextView) customView.findViewById(R.id.tv_onboard_heading)).setText(onBoardModel.getHeading());
            ((TextView) customView.findViewById(R.id.tv_onboard_desc)).setText(onBoardModel.getDesc());
            return customView;
        });
        // The page count equals the number of images given. The view listener rebuilds the same list
        // for each page, so position stays below its size.
        carouselView.setPageCount(getOnBoardingImagesList().size());
    }

    /**
     * Builds one model per filled image slot, in slot order, so the carousel's positions count
     * only filled slots. For example, with images in slots 1 and 3 only, the list has two entries,
     * and position 1 holds the slot-3 image, title and description.
     */
    ArrayList<OnBoardModel> getOnBoardingImagesList() {
        ArrayList<OnBoardModel> onBoardModels = new ArrayList<>();
        for (int i = 0; i < onBoardImagesUrl.size(); i++) {
            // A page is shown for each image the settings give, with the title and description of
            // the same number.
            if (!onBoardImagesUrl.get(i).isEmpty()) {
                // Title and description are taken even when empty. Only the image slot decides
                // whether a page exists.
                onBoardModels.add(new OnBoardModel(onBoardImagesUrl.get(i), onBoardTitle.get(i), onBoardDesc.get(i)));
            }
        }
        return onBoardModels;
    }
}
