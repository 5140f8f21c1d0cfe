/*
 * Runs the home screen, a menu of buttons that open other screens and a booking panel. When the
 * screen is created, it builds the panel, hides the back button and checks that the account is
 * approved, with a token refresh and a repeat of the check on a 401. Booking runs as a chain of
 * calls: the fare estimate creates priceNegotModule, a confirmed fare posts the ride request and
 * stores requestId, and showRideStatus polls the status every STATUS_DELAY_MS until the ride is
 * COMPLETED. The finished ride opens the rating panel with a ReviewImagesHelper, and sendRating
 * uploads the rating through Retrofit. Booking calls go through bookingRequest, and onDestroy
 * drops any pending poll.
 */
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

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;

import com.android.volley.Response;
import com.jalviren.customer.API.RetrofitClientApi;
import com.jalviren.customer.Fragments.price_negot_module.PriceNegotModule;
import com.jalviren.customer.Fragments.price_negot_module.ProviderOfferView;
import com.jalviren.customer.Fragments.price_negot_module.SuggestFareListner;
import com.jalviren.customer.Fragments.review_images.ActivityResultHandler;
import com.jalviren.customer.Fragments.review_images.PermissionHandler;
import com.jalviren.customer.Fragments.review_images.ReviewImagesHelper;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import okhttp3.ResponseBody;
import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;
import retrofit2.Call;
import retrofit2.Callback;

/**
 * Home: one button per screen that nothing else opens, then sign-out. An entry is a button in
 * activity_main and a click line here. Above the menu sits the booking panel (the methods from
 * setUpBooking on).
 */
public class MainActivity extends BaseActivity implements SuggestFareListner, PermissionHandler, ActivityResultHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);
        // Builds the panel first, so the fare estimate request starts as soon as the screen opens.
        setUpBooking();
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
        // The "past" tag is passed to the history screen.
        findViewById(R.id.btn_menu_history).setOnClickListener(v -> startActivity(new Intent(this, RideHistoryActivity.class).putExtra("tag", "past")));
        // The fragment is added on top of the whole content view, and the back stack entry lets
        // Back remove it.
        findViewById(R.id.btn_menu_upcoming).setOnClickListener(v -> getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ScheduleRideFragment()).addToBackStack(null).commit());
        findViewById(R.id.btn_menu_fav_drivers).setOnClickListener(v -> startActivity(new Intent(this, FavDriverActivity.class)));
        findViewById(R.id.btn_menu_block_drivers).setOnClickListener(v -> startActivity(new Intent(this, BlockDriverActivity.class)));
        findViewById(R.id.btn_menu_sign_out).setOnClickListener(v -> signOut());
    }

    private void signOut() {
        // Only the loggedIn flag changes. The other stored values are left as they are.
        setSharedPrefValue("loggedIn", getString(R.string.False));
        startActivityWithNoHistory(this, WelcomeScreenActivity.class);
    }

    /**
     * Opens the account review when the backend says the account is not approved.
     */
    private void checkAccountStatus() {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                "https://service.example/api/user/request/check?lang=" + getAppLang(), null, response -> {
            // Any status other than "approved", including a missing field that optString reads as
            // "", sends the user to account review.
            if (!response.optString("account_status").equals("approved")) {
                startActivityWithNoHistory(this, AccountReviewActivity.class);
            }
        }, error -> {
            // Only a 401 starts a refresh. Other errors leave the home screen as it is.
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
        // The tag is not checked, so any completed refresh repeats the account check.
        checkAccountStatus();
    }

    @Override
    public String getToolbarTitle() {
        return getString(R.string.main_title);
    }

    // Booking panel (flow_lay_home): offer a fare, take a driver's offer, rate the finished ride.

    private static final String BOOKING_URL = "https://rides.example/api/user/";
    /** How often home asks the backend for new offers and the ride's status. */
    private static final long STATUS_DELAY_MS = 3000;
    /**
     * Runs the status polls on the main thread. onDestroy clears it so that no poll runs after the
     * screen is gone.
     */
    private final Handler statusHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until the fare estimate answer arrives. suggestFareDoneClick and showRideStatus
     * use it after that.
     */
    private PriceNegotModule priceNegotModule;
    private ProviderOfferView providerOfferView;
    private ReviewImagesHelper reviewImagesHelper;
    /**
     * Set from the send-request answer, then used by each status poll and by the rating upload.
     */
    private String requestId;

    /** The offer card opens with the backend's fare estimate. */
    private void setUpBooking() {
        View panel = findViewById(R.id.lay_booking);
        providerOfferView = new ProviderOfferView(this, panel);
        // The average, minimum and maximum fares reach the offer card as strings, and a missing
        // field becomes "".
        bookingRequest(Request.Method.GET, "fare-estimate", null, response ->
                priceNegotModule = new PriceNegotModule(this, panel, this, response.optString("avg_fare"),
                        response.optString("min_fare"), response.optString("max_fare")));
        findViewById(R.id.btnSubmitReview).setOnClickListener(v -> sendRating());
    }

    /** Sends the ride request with the accepted fare; the drivers' offers come back with it. */
    @Override
    public void suggestFareDoneClick(String mCustomerOfferPrice) {
        String fare = priceNegotModule.removeComma(mCustomerOfferPrice);
        // The body is {"fare": fare}, with the fare as cleaned by removeComma.
        bookingRequest(Request.Method.POST, "send-request", new JSONObject(Collections.singletonMap("fare", fare)), response -> {
            requestId = response.optString("request_id");
            priceNegotModule.resetLayout(true);
            providerOfferView.showRaiseFare(fare, priceNegotModule.getMinOfferValue(), requestId);
            // Handling the first answer here also schedules the first status poll.
            showRideStatus(response);
        });
    }

    private void checkRideStatus() {
        // Every answer goes back to showRideStatus, which schedules the next poll, so the two
        // methods form a loop.
        bookingRequest(Request.Method.GET, "request-status?request_id=" + requestId, null, this::showRideStatus);
    }

    /**
     * New offers go to the list; a search keeps the raise panel open with the current fare; a
     * finished ride opens the rating, anything else is asked again.
     */
    private void showRideStatus(JSONObject response) {
        JSONArray offers = response.optJSONArray("offers");
        // A missing or empty offer list leaves the shown offers as they were.
        if (offers != null && offers.length() > 0) {
            providerOfferView.getAdapter().updateList(offers);
        }
        // Any status other than SEARCHING closes the raise panel. During a search the panel is
        // reopened only when it is hidden, so an open panel is not reset on every poll.
        if (!response.optString("status").equals("SEARCHING")) {
            providerOfferView.hideRaiseFare();
        } else if (!providerOfferView.isRaiseOfferVisible()) {
            providerOfferView.showRaiseFare(response.optString("fare"), priceNegotModule.getMinOfferValue(), requestId);
        }
        // COMPLETED is the one status that stops the loop. Every other status polls again after
        // 3000 ms.
        if (response.optString("status").equals("COMPLETED")) {
            viewHideShow(R.id.lnrRateProvider, true);
            reviewImagesHelper = new ReviewImagesHelper(this, this, this, this, findViewById(R.id.lnrRateProvider));
        } else {
            statusHandler.postDelayed(this::checkRideStatus, STATUS_DELAY_MS);
        }
    }

    /** Posts the rating, the comment and the picked images; the offer card then opens again. */
    private void sendRating() {
        // The cast drops any fraction, so 3.5 stars is sent as 3.
        int rating = (int) ((RatingBar) findViewById(R.id.ratingProviderRate)).getRating();
        RetrofitClientApi.getInstance().getApi().rateRide(getAuthToken(), createRequestBody(requestId),
                createRequestBody(String.valueOf(rating)), createRequestBody(getEditText(R.id.txtComments)),
                reviewImagesHelper.getUpdatedImagesList()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful()) {
                        displayMessage(UserApplication.trimMessage(response.body().string()));
                        // After a successful rating, the panel is reset for the next ride: rating
                        // hidden, stars zeroed, comment cleared and offer card shown.
                        viewHideShow(R.id.lnrRateProvider, false);
                        ((RatingBar) findViewById(R.id.ratingProviderRate)).setRating(0);
                        setEditText(R.id.txtComments, "");
                        viewHideShow(R.id.lay_offer_fare, true);
                    } else {
                        displayMessage(UserApplication.trimMessage(response.errorBody().string()));
                    }
                } catch (IOException e) {
                    displayMessage(getString(R.string.something_went_wrong));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                displayMessage(getString(R.string.oops_connect_your_internet));
            }
        });
    }

    /** A booking call to the backend; errors show the server's message. */
    private void bookingRequest(int method, String path, JSONObject body, Response.Listener<JSONObject> listener) {
        // The listener runs only on success. Errors show the server's trimmed text, and "something
        // went wrong" is shown when that text is empty.
        JsonObjectRequest request = new JsonObjectRequest(method, BOOKING_URL + path, body, listener, error -> {
            if (error.networkResponse != null && error.networkResponse.data != null) {
                String message = UserApplication.trimMessage(new String(error.networkResponse.data));
                displayMessage(message.isEmpty() ? getString(R.string.something_went_wrong) : message);
            } else {
                displayMessage(getString(R.string.oops_connect_your_internet));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Requested-With", "XMLHttpRequest");
                headers.put("Authorization", getAuthToken());
                return headers;
            }
        };
        UserApplication.getInstance().addToRequestQueue(request);
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending poll on this handler.
        statusHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean isStoragePermissionRequired() {
        return isStoragePermissionReq();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked, so any grant whose first result is granted opens the
        // image source.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            goToImageIntent();
        }
    }

    @Override
    public void goToImageIntent() {
        // When the "passenger_image_camera" switch is on, only the camera is offered. Otherwise a
        // chooser that includes the gallery opens.
        if (isSwitchEnable("passenger_image_camera")) {
            EasyImage.openCamera(this, 0);
        } else {
            EasyImage.openChooserWithGallery(this, "review_image", 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sends every result to the shared handler that the review image helper also uses.
        handleActivityResult(requestCode, resultCode, data);
    }

    /** A picked image fills the slot that was tapped. */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type) {
                try {
                    // Only the first picked file is used, turned into a bitmap through its file
                    // URI. A file that cannot be read shows the invalid-image message.
                    reviewImagesHelper.updateReviewImagesView(
                            reviewImagesHelper.getBitmapFromUri(MainActivity.this, Uri.fromFile(imageFiles.get(0))));
                } catch (IOException e) {
                    displayMessage(getString(R.string.valid_image));
                }
            }
        });
    }
}
