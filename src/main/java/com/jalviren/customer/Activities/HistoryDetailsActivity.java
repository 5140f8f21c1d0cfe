/*
 * Shows one trip's details in one of two modes, chosen by the "tag" extra. Past trips fetch the
 * full trip record and fill the fare or cancellation breakdown, driver card, report images and the
 * block and favourite controls. Upcoming trips fetch the scheduled record and offer cancellation
 * with a reason. onCreate binds the views, reads the intent, then starts one request behind a
 * shimmer loader and fills views in its callback. jsonObject supplies the request id, driver feeds
 * the call and profile buttons, and cancelReason carries the dialog's choice. On a 401,
 * refreshAccessToken gets a tag that refreshTokenResponse uses to rerun the failed call.
 */
package com.jalviren.customer.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jalviren.customer.Activities.fav_block_driver.FavBlockDriverApiClient;
import com.jalviren.customer.Activities.fav_block_driver.IBlockOrFavDriverApiClientListener;
import com.jalviren.customer.Activities.job_history_details.JobImagesHelper;
import com.jalviren.customer.Helper.ConnectionHelper;
import com.jalviren.customer.Helper.SharedHelper;
import com.jalviren.customer.Models.Driver;
import com.jalviren.customer.Models.fav_driver_model.ProviderResponse;
import com.jalviren.customer.R;
import com.jalviren.customer.UserApplication;
import com.jalviren.customer.Utils.Utilities;
import com.jalviren.customer._base.BaseActivity;
import com.jalviren.customer.dialouge.BlockReasonBottomSheetFragment;
import com.jalviren.customer.interfaces.IBlockReason;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import you.thiago.carouselview.CarouselView;

public class HistoryDetailsActivity extends BaseActivity {

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult, so both places
     * must use this same value.
     */
    private static final int CALL_PERMISSION_REQUEST_CODE = 1;
    Locale locale;
    Context context;
    Activity activity;
    ImageView tripImg;
    /**
     * Parsed from the "post_value" extra. Only its "id" is read, both for request URLs and for the
     * cancel body. It is null when the extra is missing or not valid JSON, and then onCreate sends
     * no request.
     */
    public JSONObject jsonObject;
    TextView paymentType, tripAmount, tripDate, tripSource, tripDestination, lblTotalPrice, lbDistanceCovered, lblDistancePrice, lblTimeTaken, lblTimeTakenPrice, rideAmtInvoice, lblBookingID, lblTaxPrice, tripComments, booking_id;
    LinearLayout sourceAndDestinationLayout, lnrComments, lnrInvoice, lnrInvoiceSub, lnrUpcomingLayout, profileLayout;
    ConnectionHelper helper;
    /**
     * Captured once during view setup and never refreshed afterwards.
     */
    Boolean isInternet;
    AppCompatButton btnCancelRide, btnViewInvoice, btnCall, btnClose, btnDownloadInvoice;
    TextView tripProviderName;
    ImageView tripProviderImg;
    RatingBar tripProviderRating;
    /**
     * Built by setProviderDetails from the response's provider object. It stays null until such a
     * response arrives, and the call button and profile click read it at click time.
     */
    Driver driver;
    ImageView paymentTypeImg;
    /**
     * Overwritten from the "tag" extra. The value "past_trips" (any case) selects the past-trip
     * path; every other value selects the upcoming path.
     */
    String tag = "";
    /**
     * Filled by the reason dialog and sent by cancelRequest. It is cleared only after a successful
     * cancel, so a token-refresh retry sends the same reason again.
     */
    String cancelReason = "";
    /**
     * Hidden during setup and made visible only after a details response has been handled, so
     * empty placeholders are not shown while loading.
     */
    LinearLayout parentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Inflates the layout and binds every field before anything else, because
        // processIntentData and the mode handlers below touch these views.
        initializeViews();

        super.onCreate(savedInstanceState);
        // The intent must be read before the mode is chosen, since both tag and the request id
        // come from it.
        processIntentData(getIntent());

        // Without parsed JSON there is no request id, so no request is made and the content layout
        // stays hidden.
        if (jsonObject != null) {
            if (tag.equalsIgnoreCase("past_trips")) {
                handlePastTrips();
            } else {
                handleUpcomingTrips();
            }
        }
    }

    /**
     * Binds every view field and attaches the click listeners before any data arrives. Listeners
     * such as the call button therefore read driver when clicked, not when attached.
     */
    public void findViewByIdAndInitialize() {
        activity = this;
        context = this;
        helper = new ConnectionHelper(activity);
        isInternet = helper.isConnectingToInternet();
        parentLayout = findViewById(R.id.parentLayout);
        profileLayout = findViewById(R.id.profile_detail_layout);
        lnrInvoice = findViewById(R.id.lnrInvoice);
        lnrInvoiceSub = findViewById(R.id.lnrInvoiceSub);
        // Kept hidden until setRideHistoryData or setUpcomingRideDetails reveals it.
        parentLayout.setVisibility(View.GONE);
        tripAmount = findViewById(R.id.tripAmount);
        tripDate = findViewById(R.id.tripDate);
        paymentType = findViewById(R.id.paymentType);
        booking_id = findViewById(R.id.booking_id);
        paymentTypeImg = findViewById(R.id.paymentTypeImg);
        tripProviderImg = findViewById(R.id.tripProviderImg);
        tripImg = findViewById(R.id.tripImg);
        tripComments = findViewById(R.id.tripComments);
        tripProviderName = findViewById(R.id.tripProviderName);
        tripProviderRating = findViewById(R.id.tripProviderRating);
        tripSource = findViewById(R.id.tripSource);
        tripDestination = findViewById(R.id.tripDestination);
        lblBookingID = findViewById(R.id.lblBookingID);
        rideAmtInvoice = findViewById(R.id.lblRideAmtInvoice);
        lblTaxPrice = findViewById(R.id.tv_tax_cancel);
        lblDistancePrice = findViewById(R.id.lblDistancePrice);
        lbDistanceCovered = findViewById(R.id.lblDistanceCovered);
        lblTimeTaken = findViewById(R.id.lblTimeTaken);
        lblTimeTakenPrice = findViewById(R.id.lblTimeTakenprice);
        lblTotalPrice = findViewById(R.id.lblTotalPrice);
        btnCancelRide = findViewById(R.id.btnCancelRide);
        sourceAndDestinationLayout = findViewById(R.id.lay_ride_flow);
        lnrComments = findViewById(R.id.lnrComments);
        lnrUpcomingLayout = findViewById(R.id.lnrUpcomingLayout);
        btnViewInvoice = findViewById(R.id.btnViewInvoice);
        btnCall = findViewById(R.id.btnCall);
        btnClose = findViewById(R.id.btnClose);
        btnDownloadInvoice = findViewById(R.id.btnDownloadInvoice);
        setupClickListeners();
    }

    /**
     * setContentView has to run before findViewByIdAndInitialize, because findViewById searches
     * the layout it inflates.
     */
    private void initializeViews() {
        setContentView(R.layout.activity_history_details);
        locale = Utilities.getAppLocale(getApplicationContext());
        findViewByIdAndInitialize();
        // The download-invoice button appears only when the shared preference "invoice" equals
        // "1"; its target URL is set later by setupInvoiceDownload.
        findViewById(R.id.btnDownloadInvoice).setVisibility(SharedHelper.getKey(this, "invoice").equals("1") ? View.VISIBLE : View.GONE);
    }

    private void processIntentData(Intent intent) {
        String postData = intent.getStringExtra("post_value");
        tag = intent.getStringExtra("tag");

        // The JSONObject constructor throws on a null or malformed string, and this catch turns
        // both cases into a null jsonObject.
        try {
            jsonObject = new JSONObject(postData);
        } catch (Exception e) {
            jsonObject = null;
        }
        // Optional extras overwrite the defaults only when present. Together they make
        // sendGetRequestDetails use the cancelled-job URL with a provider id.
        if (intent.hasExtra("isCancelJob")) {
            isCancelJob = intent.getBooleanExtra("isCancelJob", false);
        }
        if (intent.hasExtra("provider_id")) {
            provider_id = intent.getStringExtra("provider_id");
        }
    }

    /**
     * Past-trip layout: no cancel button, comments shown, upcoming section hidden, then the full
     * details request starts.
     */
    private void handlePastTrips() {
        btnCancelRide.setVisibility(View.GONE);
        lnrComments.setVisibility(View.VISIBLE);
        lnrUpcomingLayout.setVisibility(View.GONE);
        getRequestDetails();
    }

    /**
     * Upcoming layout: the invoice action row layActionHistory is hidden here. Only the past
     * path's handleInvoiceLayVisibility ever shows it.
     */
    private void handleUpcomingTrips() {
        lnrUpcomingLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.layActionHistory).setVisibility(View.GONE);
        btnCancelRide.setVisibility(View.VISIBLE);
        lnrComments.setVisibility(View.GONE);
        requestUpcomingTripDetails();
    }

    private void setupProfileClickListener() {
        // Passes whatever driver holds at click time, which is null if no provider has been loaded
        // yet.
        profileLayout.setOnClickListener(view -> {
            Intent intent = new Intent(HistoryDetailsActivity.this, ShowProfileActivity.class);
            intent.putExtra("driver", driver);
            startActivity(intent);
        });
    }

    private void setupClickListeners() {
        // Cancel Ride Button
        btnCancelRide.setOnClickListener(view -> {
            // Cancelling is a two-step flow: "yes" only opens the reason dialog, and the request
            // itself is sent from that dialog's submit button.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.app_name)
                    .setMessage(getString(R.string.cancel_request))
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, (dialog, i) -> {
                        dialog.dismiss();
                        showReasonDialog();
                    })
                    .setNegativeButton(R.string.no, (dialog, i) -> dialog.dismiss());

            AlertDialog alertDialog = builder.create();
            // The positive and negative buttons are recoloured in the show listener, since
            // AlertDialog creates its buttons only when the dialog is shown.
            alertDialog.setOnShowListener(dialog -> {
                Button btnYes = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btnYes.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                Button btnNo = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                btnNo.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            });
            alertDialog.show();
        });

        // View Invoice Button
        btnViewInvoice.setOnClickListener(view -> lnrInvoice.setVisibility(View.VISIBLE));

        // Hide Invoice Layout on Click
        lnrInvoice.setOnClickListener(view -> lnrInvoice.setVisibility(View.GONE));

        // Close Button - Hide Invoice Layout
        btnClose.setOnClickListener(view -> lnrInvoice.setVisibility(View.GONE));

        // Call Button
        btnCall.setOnClickListener(view -> makePhoneCall());

        setupProfileClickListener();
    }

    /**
     * Rejects a null, empty or literal "null" number; org.json's optString returns that literal
     * text for a JSON null. With a valid number it either calls now or starts the permission flow,
     * and the permission callback comes back here once permission is granted.
     */
    private void makePhoneCall() {
        String phoneNumber = driver.getMobile();
        if (phoneNumber != null && !phoneNumber.equalsIgnoreCase("null") && phoneNumber.length() > 0) {
            if (hasCallPermission()) {
                initiateCall(phoneNumber);
            } else {
                requestCallPermission();
            }
        } else {
            displayMessage(getString(R.string.user_no_mobile));
        }
    }

    private boolean hasCallPermission() {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCallPermission() {
        // Explanation for user request if previously denied
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE)) {
            displayPermissionExplanation();
        } else {
            // Request the permission directly
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, CALL_PERMISSION_REQUEST_CODE);
        }
    }

    private void displayPermissionExplanation() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.str_call_permission_req)
                .setMessage(getResources().getString(R.string.str_grant_access))
                .setPositiveButton("Go to Settings", (dialog, which) -> openAppSettings())
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Opens this app's system settings page, addressed by a "package:" URI built from the package
     * name, where the user can grant the call permission by hand.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    private void initiateCall(String phoneNumber) {
        // ACTION_CALL dials immediately without user confirmation, which is why the CALL_PHONE
        // permission is required first.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CALL_PERMISSION_REQUEST_CODE) {
            // grantResults can be empty when the request is interrupted, so its length is checked
            // before reading the first result. A denial that still allows a rationale gets the
            // explanation dialog; any other denial gets only a message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                makePhoneCall();
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                displayPermissionExplanation();
            } else {
                displayPermissionDeniedMessage();
            }
        }
    }

    private void displayPermissionDeniedMessage() {
        displayMessage(getString(R.string.str_permission_deny_msg));
    }

    @SuppressLint({"ResourceAsColor", "SetTextI18n"})
    private void showReasonDialog() {
        // Uses the framework dialog with the custom cancel layout. setCancelDialogData fills the
        // preset reasons before the view is attached.
        android.app.AlertDialog.Builder alert_builder = new android.app.AlertDialog.Builder(context);
        View view = activity.getLayoutInflater().inflate(R.layout.cancel_dialog, null);
        setCancelDialogData(view);
        Button submit_btn = view.findViewById(R.id.submit_btn);
        EditText reason_etxt = view.findViewById(R.id.reason_etxt);

        alert_builder.setView(view);
        android.app.AlertDialog alert_dialog = alert_builder.create();
        // A transparent window background lets the inflated layout's own background and shape show
        // instead of the default dialog frame.
        alert_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // For "other", the typed text is sent. cancelRequest shows an error and returns when that
        // text is empty, and the dialog is dismissed only for non-empty text, so the user can type
        // and submit again. For a preset reason, the reason sent is the radio button's tag, filled
        // from preferences, not its visible label.
        submit_btn.setOnClickListener(v -> {
            RadioGroup radioGrp = view.findViewById(R.id.rb_grp_cancel_reason);
            int checkedId = radioGrp.getCheckedRadioButtonId();
            RadioButton radioButton = radioGrp.findViewById(checkedId);
            String radioTag = (String) radioButton.getTag();
            if (checkedId == R.id.rb_other) {
                cancelReason = reason_etxt.getText().toString();
                cancelRequest();
                if (!cancelReason.isEmpty()) alert_dialog.dismiss();
            } else {
                cancelReason = radioTag;
                cancelRequest();
                alert_dialog.dismiss();
            }
        });

        alert_dialog.show();
    }

    /**
     * Each of the five preset radio buttons gets its label from a "cancel_reason_customer_N"
     * preference and its tag from the matching "cust_id_*" preference. The tag is the value
     * cancelRequest later sends.
     */
    private void setCancelDialogData(View view) {
        ((RadioButton) view.findViewById(R.id.rb_reason_one)).setText(SharedHelper.getKey(context, "cancel_reason_customer_1"));
        ((RadioButton) view.findViewById(R.id.rb_reason_one)).setTag(SharedHelper.getKey(context, "cust_id_one"));
        ((RadioButton) view.findViewById(R.id.rb_reason_two)).setText(SharedHelper.getKey(context, "cancel_reason_customer_2"));
        ((RadioButton) view.findViewById(R.id.rb_reason_two)).setTag(SharedHelper.getKey(context, "cust_id_two"));
        ((RadioButton) view.findViewById(R.id.rb_reason_three)).setText(SharedHelper.getKey(context, "cancel_reason_customer_3"));
        ((RadioButton) view.findViewById(R.id.rb_reason_three)).setTag(SharedHelper.getKey(context, "cust_id_three"));
        ((RadioButton) view.findViewById(R.id.rb_reason_four)).setText(SharedHelper.getKey(context, "cancel_reason_customer_4"));
        ((RadioButton) view.findViewById(R.id.rb_reason_four)).setTag(SharedHelper.getKey(context, "cust_id_four"));
        ((RadioButton) view.findViewById(R.id.rb_reason_five)).setText(SharedHelper.getKey(context, "cancel_reason_customer_5"));
        ((RadioButton) view.findViewById(R.id.rb_reason_five)).setTag(SharedHelper.getKey(context, "cust_id_five"));

        ((RadioGroup) view.findViewById(R.id.rb_grp_cancel_reason)).setOnCheckedChangeListener((group, checkedId) -> {
            // The free-text field is visible only while "other" is selected.
            if (checkedId == R.id.rb_other) {
                view.findViewById(R.id.reason_etxt).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.reason_etxt).setVisibility(View.GONE);
            }
        });
        // The check-change listener is registered before these setChecked calls, so the initial
        // selection already sets the text field's visibility. When the "cancel_reason" preference
        // is not "1", the presets are hidden and "other" is preselected, leaving free text as the
        // only choice.
        if (!getSharedPrefValue("cancel_reason").equals("1")) {
            view.findViewById(R.id.rb_grp_cancel_reason).setVisibility(View.GONE);
            ((RadioButton) view.findViewById(R.id.rb_other)).setChecked(true);
        } else {
            ((RadioButton) view.findViewById(R.id.rb_reason_one)).setChecked(true);
        }
    }

    /**
     * Also called by refreshTokenResponse to retry after the access token has been renewed.
     */
    public void getRequestDetails() {
        setLoading(R.id.lay_ride_history_shimmer, true);
        sendGetRequestDetails();
    }

    private void sendGetRequestDetails() {
        final String url = "https://rides.example/api/user/trip/details?request_id=" + jsonObject.optString("id") + "&lang=" + getAppLang();
        // The cancelled-job variant adds a CANCELLED status and the provider id from the intent,
        // and is used only when the "isCancelJob" extra was true.
        String cancelledJobUrl = "https://rides.example/api/user/trip/details?request_id=" + jsonObject.optString("id") + "&lang=" + getAppLang() + "&status=CANCELLED&provider_id=" + provider_id;
        JsonArrayRequest request = new JsonArrayRequest(isCancelJob ? cancelledJobUrl : url,
                this::handleGetRequestDetailsResponse,
                this::handleGetRequestDetailsError) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Requested-With", "XMLHttpRequest");
                // The header is built from the stored token type and access token, joined by a
                // space, when Volley asks for headers. A token saved by a refresh is therefore
                // picked up on retry.
                headers.put("Authorization", SharedHelper.getKey(context, "token_type") + " " + SharedHelper.getKey(context, "access_token"));
                return headers;
            }
        };
        UserApplication.getInstance().addToRequestQueue(request);
    }

    private void handleGetRequestDetailsResponse(JSONArray responseArray) {
        setRideHistoryData(responseArray);
    }

    private void handleGetRequestDetailsError(VolleyError error) {
        setLoading(R.id.lay_ride_history_shimmer, false);
        displayMessage(getErrorMessage(error));
    }

    /**
     * The error body is parsed as JSON before the status is examined. A body that is not JSON
     * falls through to the generic retry text whatever its status, and that includes 401, which
     * then triggers no refresh. For 401 an empty string is returned, because refreshTokenResponse
     * will rerun getRequestDetails. Statuses not listed also get the generic text.
     */
    private String getErrorMessage(VolleyError error) {
        NetworkResponse errorResponse = error.networkResponse;
        if (errorResponse != null && errorResponse.data != null) {
            try {
                JSONObject errorJson = new JSONObject(new String(errorResponse.data));
                switch (errorResponse.statusCode) {
                    case 401:
                        refreshAccessToken(new JSONObject().put("tag", "getRequestDetails"));
                        return "";
                    case 422:
                        // If trimMessage returns null, the generic retry text is shown instead.
                        String errorMessage = UserApplication.trimMessage(new String(errorResponse.data));
                        return errorMessage == null ? getString(R.string.please_try_again) : errorMessage;
                    case 503:
                        return getString(R.string.server_down);
                    case 400:
                    case 405:
                    case 500:
                        return errorJson.optString("message", getString(R.string.something_went_wrong));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return getString(R.string.please_try_again);
    }

    private void setRideHistoryData(JSONArray res) {
        Log.v("GetPaymentList", res.toString());
        // Only the first array element is used. An empty array or a non-object first element
        // leaves every field unfilled, but the loader is still hidden and the layout shown below.
        if (res.length() > 0 && res.optJSONObject(0) != null) {
            try {
                JSONObject obj = res.optJSONObject(0);
                loadTripImage(obj);
                loadBookingDetails(obj);
                loadPaymentDetails(obj);
                loadTripDetails(obj);
                setProviderDetails(obj);
                handleServiceType(obj);
                setupInvoiceDownload(obj);
                handleInvoiceLayVisibility(obj);
                handleJobImages(obj);
                // The block and favourite section appears only when at least one of the two
                // feature switches is on and the trip has a non-null provider object.
                if (isSwitchEnable("favourite_driver") || isSwitchEnable("block_driver")) {
                    if (obj.has("provider") && !obj.isNull("provider")) {
                        JSONObject providerJSONObject = obj.getJSONObject("provider");
                        handleBlockAndFavView(providerJSONObject);
                    }
                }

            } catch (Exception e) {
                displayMessage(getString(R.string.something_went_wrong));
            }
        }
        setLoading(R.id.lay_ride_history_shimmer, false);
        parentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the shared container once; each control inside is set up only when its own feature
     * switch is on.
     */
    void handleBlockAndFavView(JSONObject providerJSONObject) {
        setVisibility(R.id.lay_block_fav, View.VISIBLE);
        if (isSwitchEnable("block_driver")) {
            handleBlockReasonView(providerJSONObject);
        }
        if (isSwitchEnable("favourite_driver")) {
            handleFavView(providerJSONObject);
        }
    }

    private void handleBlockReasonView(JSONObject providerJSONObject) {
        // The reason row appears only when a block reason is present, but the switch state and
        // text are set either way.
        if (isStringNotNullOrEmpty(providerJSONObject.optString("block_reason"))) {
            setVisibility(R.id.lay_block_reason_view, View.VISIBLE);
        }
        handleBlockSwitchAndText(providerJSONObject.optString("is_block"), providerJSONObject.optString("block_reason"), R.id.tv_block_reason);
        handleBlockDriverListener(providerJSONObject.optString("id"));
    }

    private void handleBlockSwitchAndText(String isBlock, String blockReason, int blockReasonViewId) {
        ((SwitchCompat) findViewById(R.id.sw_block)).setChecked(isActive(isBlock));
        setTextInTv(blockReasonViewId, blockReason);
    }

    /**
     * Both branches act only when buttonView.isPressed(). Programmatic setChecked calls, from
     * handleBlockSwitchAndText or from dismissing the reason sheet, therefore send no request.
     * Checking asks for a reason first; unchecking calls the block endpoint with an empty reason
     * at once and hides the reason row.
     */
    private void handleBlockDriverListener(final String providerId) {
        FavBlockDriverApiClient favBlockDriverApi = createApiClient();
        SwitchCompat blockSwitchCompat = findViewById(R.id.sw_block);
        blockSwitchCompat.setVisibility(View.VISIBLE);
        blockSwitchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (buttonView.isPressed()) {
                if (isChecked) {
                    handleBlockReasonBottomSheet(favBlockDriverApi, providerId);
                } else {
                    favBlockDriverApi.makeApiCall("", "https://rides.example/api/user/block/", getAuthToken(), providerId, getAppLang());
                    setVisibility(R.id.lay_block_reason_view, View.GONE);
                }
            }
        });
    }

    /**
     * Dismissing the sheet by tapping outside turns the switch back off, and the isPressed guard
     * keeps that from sending a request.
     */
    private void handleBlockReasonBottomSheet(FavBlockDriverApiClient favBlockDriverApi, String providerId) {
        BlockReasonBottomSheetFragment blockReasonBottomSheet = new BlockReasonBottomSheetFragment(new IBlockReason() {
            @Override
            public void onClickedOutside() {
                ((SwitchCompat) findViewById(R.id.sw_block)).setChecked(false);
            }

            @Override
            public void blockReason(String blockReason) {
                // The request is sent even for an empty reason, but the switch and reason row are
                // updated only when a reason was typed.
                favBlockDriverApi.makeApiCall(blockReason, "https://rides.example/api/user/block/", getAuthToken(), providerId, getAppLang());
                if (!blockReason.isEmpty()) {
                    handleBlockSwitchAndText("1", blockReason, R.id.tv_block_reason);
                    setVisibility(R.id.lay_block_reason_view, View.VISIBLE);
                }
            }
        });

        blockReasonBottomSheet.show(getSupportFragmentManager(), blockReasonBottomSheet.getTag());
    }

    /**
     * The checkbox starts from the provider's "is_fav" value; only user taps reach the favourite
     * endpoint, because of the isPressed guard.
     */
    private void handleFavView(JSONObject providerJSONObject) {
        ((AppCompatCheckBox) findViewById(R.id.btn_fav_un_fav)).setChecked(isActive(providerJSONObject.optString("is_fav")));
        setVisibility(R.id.btn_fav_un_fav, View.VISIBLE);
        handleFavListener(providerJSONObject.optString("id"));
    }

    private void handleFavListener(String providerId) {
        FavBlockDriverApiClient favBlockDriverApi = createApiClient();
        AppCompatCheckBox favCheckBox = findViewById(R.id.btn_fav_un_fav);
        favCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (buttonView.isPressed()) {
                // The listener from createApiClient ignores the result, so the checkbox keeps
                // whatever state the user tapped, whatever the server answers.
                favBlockDriverApi.makeApiCall("", "https://rides.example/api/user/favorite/", getAuthToken(), providerId, getAppLang());
            }
        });
    }

    /**
     * Each call builds a separate client. Every callback in the supplied listener has an empty
     * body, so loading state, responses and token refresh are not reflected on this screen.
     */
    private FavBlockDriverApiClient createApiClient() {
        return new FavBlockDriverApiClient(new IBlockOrFavDriverApiClientListener() {
            @Override
            public void setLoading(boolean isVisible) {

            }

            @Override
            public void handleResponseData(Response<ProviderResponse> providerResponse) {

            }

            @Override
            public void stopRefresh() {

            }

            @Override
            public void noDataFound() {
            }

            @Override
            public void onDriverFavoriteStateChanged(String selectedFavDriverState) {

            }

            @Override
            public void refreshAccessToken() {

            }
        });
    }

    void handleInvoiceLayVisibility(JSONObject res) {
        // The invoice action row is shown only for a "completed" status, in any letter case. Other
        // statuses leave it as the layout defines it.
        if (res.optString("status").equalsIgnoreCase("completed")) {
            findViewById(R.id.layActionHistory).setVisibility(View.VISIBLE);
        }
    }

    private void loadTripImage(JSONObject obj) {
        // String.replace swaps every occurrence of those substrings anywhere in the URL, not only
        // in one parameter. Glide shows the placeholder while loading and also on error.
        String mapUrl = obj.optString("static_map").replace("320", "1000").replace("130", "500");
        Glide.with(activity).load(mapUrl).apply(new RequestOptions().placeholder(R.drawable.map_pace_holder_img).error(R.drawable.map_pace_holder_img)).into(tripImg);
    }

    private void loadBookingDetails(JSONObject obj) {
        String bookingID = obj.optString("booking_id");
        if (!bookingID.equalsIgnoreCase("")) {
            booking_id.setText(bookingID);
            lblBookingID.setText(bookingID);
        }
        // This runs only on the past-trip path, where the tag selects "assigned_at". The
        // "schedule_at" branch matters only if another caller is added.
        String date = obj.optString(tag.equalsIgnoreCase("past_trips") ? "assigned_at" : "schedule_at");
        try {
            // A date that does not match the server format throws ParseException, which leaves
            // tripDate at its previous text.
            tripDate.setText(getFormattedDate(date) + "\n" + getFormattedTime(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        lblTimeTaken.setText(obj.optString("travel_time"));
    }

    private void loadPaymentDetails(JSONObject obj) {
        JSONObject payment = obj.optJSONObject("payment");
        // A payment object with a non-empty "payable" selects the full invoice. Otherwise the trip
        // is shown as unpaid or cancelled, with only "amount" and an optional cancellation
        // breakdown.
        if (payment != null && !payment.optString("payable").equalsIgnoreCase("")) {
            tripAmount.setText(getCurrency() + roundOffValue(payment.optString("total")));
            rideAmtInvoice.setText(getCurrency() + roundOffValue(payment.optString("t_price")));
            lbDistanceCovered.setText(obj.optString("distance") + Utilities.getDistanceUnit(context, obj.optString("distance_system")));
            lblDistancePrice.setText(getCurrency() + roundOffValue(payment.optString("distance")));
            // Unlike the other invoice rows, this shows the raw travel_time text from payment,
            // with no currency or rounding, and "0" only when the key is absent.
            lblTimeTakenPrice.setText(payment.optString("travel_time", "0"));
            lblTaxPrice.setText(getCurrency() + roundOffValue(payment.optString("tax")));
            lblTotalPrice.setText(getCurrency() + roundOffValue(payment.optString("total")));
            // The booking fee row needs both the "booking_fee" key and the booking_fee feature
            // switch.
            if (context != null && payment.has("booking_fee") && isSwitchEnable("booking_fee")) {
                String bookingFee = getCurrency() + " " + roundOffValue(payment.optString("booking_fee"));
                setTextInTv(R.id.tv_booking_fee_sub_invoice, bookingFee);
                setVisibility(R.id.lay_booking_fee_sub_invoice, View.VISIBLE);
            }
            try {
                // The "0" default applies only to an absent key. For example "12.5" shows the tip
                // row, "0" or a negative value hides it, and "" or a JSON null (read as "null")
                // throws NumberFormatException and hides it too.
                String tipAmountStr = obj.optString("tip_amount", "0");
                double tipAmt = Double.parseDouble(tipAmountStr);
                if (tipAmt > 0) {
                    setTextInTv(R.id.tv_tip_amt, getCurrency() + roundOffValue(String.valueOf(tipAmt)));
                    findViewById(R.id.lay_tip_amt).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.lay_tip_amt).setVisibility(View.GONE);
                }
            } catch (NumberFormatException e) {
                Log.e("handleTipAmount", "Invalid tip amount value: " + obj.optString("tip_amount"), e);
                findViewById(R.id.lay_tip_amt).setVisibility(View.GONE);
            }
            // Each breakdown row checks its own flag. handleWalletDeduction runs second to last,
            // so an exception from it skips only handleBankCharges.
            handlePeak(payment);
            handleSurge(payment);
            handleCompCommission(payment);
            handleTax(payment);
            handleFixGovtCharge(payment);
            handleTollFee(payment);
            handleAirportFee(payment);
            handleDiscount(payment);
            handleWalletDeduction(obj);
            handleBankCharges(payment);
        } else {
            String totalAmount = getCurrency() + roundOffValue(obj.optString("amount"));
            tripAmount.setText(totalAmount);
            // The cancellation breakdown needs three things: the cancellation_deduction switch, a
            // "cancel_payment_details" object, and that object's own "cancellation_deduction"
            // flag.
            if (isSwitchEnable("cancellation_deduction")) {
                if (obj.has("cancel_payment_details")) {
                    JSONObject cancelDetails = obj.optJSONObject("cancel_payment_details");
                    if (cancelDetails != null && isActive(cancelDetails.optString("cancellation_deduction"))) {
                        handleCancelFeeBreakDown(cancelDetails);
                    }
                }
            }
        }
    }

    /**
     * The label suffix depends on the type: peak_value "10" with type "fixed" shows the str_peak
     * text, then "10" and the currency, while any other type shows "10%". The amount is shown
     * without roundOffValue.
     */
    private void handlePeak(JSONObject payment) {
        if (isActive(payment.optString("peak_active"))) {
            String percent = payment.optString("peak_value");
            String type = payment.optString("peak_type");
            String total = payment.optString("peak_price");
            String currencySymbol = type.equalsIgnoreCase("fixed") ? getCurrency() : "%";
            setTextInTv(R.id.tv_peak_lbl, getString(R.string.str_peak) + " " + percent + currencySymbol);
            setTextInTv(R.id.tv_peak, getCurrency() + total);
            setVisibility(R.id.lay_peak, View.VISIBLE);
        }
    }

    /**
     * Same label pattern as handlePeak, using the surge percentage and the raw surge amount.
     */
    private void handleSurge(JSONObject payment) {
        if (isActive(payment.optString("surge_active"))) {
            String percent = payment.optString("surge_percentage");
            String type = payment.optString("peak_type");
            String total = payment.optString("surge");
            String currencySymbol = type.equalsIgnoreCase("fixed") ? getCurrency() : "%";
            setTextInTv(R.id.tv_surge_percent, getString(R.string.str_surge) + " " + percent + currencySymbol);
            setTextInTv(R.id.tv_surge_amount, getCurrency() + total);
            setVisibility(R.id.lay_surge, View.VISIBLE);
        }
    }

    /**
     * Flag-gated fixed charge, shown with the currency prefix and not rounded.
     */
    private void handleFixGovtCharge(JSONObject payment) {
        if (isActive(payment.optString("government_charges_active"))) {
            String total = payment.optString("government_charges");
            setTextInTv(R.id.tv_fix_govt_charge, getCurrency() + total);
            setVisibility(R.id.lay_fix_govt_charge, View.VISIBLE);
        }
    }

    /**
     * Flag-gated toll fee, shown with the currency prefix and not rounded.
     */
    private void handleTollFee(JSONObject payment) {
        if (isActive(payment.optString("toll_fee_active"))) {
            String total = payment.optString("toll_fee");
            setTextInTv(R.id.tv_toll_fee, getCurrency() + total);
            setVisibility(R.id.lay_toll_fee, View.VISIBLE);
        }
    }

    /**
     * Flag-gated airport charge, shown with the currency prefix and not rounded.
     */
    private void handleAirportFee(JSONObject payment) {
        if (isActive(payment.optString("airport_charges_active"))) {
            String total = payment.optString("airport_charges");
            setTextInTv(R.id.tv_airport_fee, getCurrency() + total);
            setVisibility(R.id.lay_airport_fee, View.VISIBLE);
        }
    }

    private void handleDiscount(JSONObject payment) {
        // The check compares raw strings, so only the exact text "0" hides the row. Any other
        // value is shown as a deduction with a leading minus sign.
        if (!payment.optString("discount").equalsIgnoreCase("0")) {
            String discount = payment.optString("discount");
            setTextInTv(R.id.tv_promo_disc, "-" + getCurrency() + discount);
            setVisibility(R.id.lay_promo_deduction, View.VISIBLE);
        }
    }

    private void handleWalletDeduction(JSONObject obj) {
        // getJSONObject throws when the wallet was used and "payment" is missing. The wrapped
        // RuntimeException falls into the catch in setRideHistoryData, which shows the generic
        // error. handleBankCharges, which runs after this, is then never reached.
        try {
            if (isActive(obj.optString("use_wallet"))) {
                JSONObject payment = obj.getJSONObject("payment");
                String walletDeduction = payment.optString("wallet");
                String total = getCurrency() + roundOffValue(walletDeduction);
                setTextInTv(R.id.tv_cust_wallet_deduc, total);
                setVisibility(R.id.lay_cust_wallet_deduction, View.VISIBLE);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same percent-or-fixed label pattern as the other fees; unlike peak and surge, the amount is
     * rounded through roundOffValue.
     */
    private void handleCompCommission(JSONObject payment) {
        if (isActive(payment.optString("commission_active"))) {
            String percent = payment.optString("commission_value");
            String type = payment.optString("commission_type");
            String fee = roundOffValue(payment.optString("commision"));
            String currencySymbol = type.equalsIgnoreCase("fixed") ? getCurrency() : "%";
            setTextInTv(R.id.tv_company_lbl, getString(R.string.rideshare_fee) + " " + percent + currencySymbol);
            setTextInTv(R.id.tv_company_amt, getCurrency() + fee);
            setVisibility(R.id.lay_comm_percent, View.VISIBLE);
        }
    }

    /**
     * Percent-or-fixed label from bank_charges_type, with the amount rounded before display.
     */
    private void handleBankCharges(JSONObject payment) {
        if (isActive(payment.optString("bank_charges_active"))) {
            String percent = payment.optString("bank_charges_value");
            String type = payment.optString("bank_charges_type");
            String fee = payment.optString("bank_charges_amount");
            String currencySymbol = type.equalsIgnoreCase("fixed") ? getCurrency() : "%";
            setTextInTv(R.id.lbl_bank_charges, getString(R.string.bank_charges) + " " + percent + currencySymbol);
            setTextInTv(R.id.tv_bank_charges, getCurrency() + roundOffValue(fee));
            setVisibility(R.id.lay_bank_charges, View.VISIBLE);
        }
    }

    private void setTripAmount(JSONObject serviceType) {
    }

    /**
     * VAT row: a "fixed" type shows the currency after the value, any other type shows "%", and
     * the tax amount is rounded.
     */
    private void handleTax(JSONObject payment) {
        if (isActive(payment.optString("tax_active"))) {
            String percent = payment.optString("tax_percentage");
            String type = payment.optString("tax_type");
            String taxPrice = payment.optString("tax");
            String currencySymbol = type.equalsIgnoreCase("fixed") ? getCurrency() : "%";
            setTextInTv(R.id.lbl_tax, getString(R.string.vat) + " " + percent + currencySymbol);
            setTextInTv(R.id.tv_tax_invoice, getCurrency() + roundOffValue(taxPrice));
            setVisibility(R.id.lay_tax, View.VISIBLE);
        }
    }

    /**
     * Any payment mode other than SWISH_OR_CARD or CASH, compared in any case, is shown as online
     * with the card icon.
     */
    private void loadTripDetails(JSONObject obj) {
        if (obj.has("payment_mode")) {
            String paymentMode = obj.optString("payment_mode");
            if (paymentMode.equalsIgnoreCase("SWISH_OR_CARD")) {
                paymentType.setText(R.string.swish_card);
                paymentTypeImg.setImageResource(R.drawable.swish_card);
            } else {
                paymentType.setText(paymentMode.equalsIgnoreCase("CASH") ? R.string.str_cash : R.string.str_online);
                paymentTypeImg.setImageResource(paymentMode.equalsIgnoreCase("CASH") ? R.drawable.money_icon : R.drawable.visa);
            }
        }
        // Comment precedence: the provider comment from the rating object first, then a cancel
        // reason that is neither empty nor the literal "null", then the no-comments text.
        if (obj.optJSONObject("rating") != null && !obj.optJSONObject("rating").optString("provider_comment").equalsIgnoreCase("")) {
            tripComments.setText(obj.optJSONObject("rating").optString("provider_comment", ""));
        } else if (obj.optString("cancel_reason") != null && !obj.optString("cancel_reason").isEmpty() && !obj.optString("cancel_reason").equalsIgnoreCase("null")) {
            tripComments.setText(obj.optString("cancel_reason"));
        } else {
            tripComments.setText(getString(R.string.no_comments));
        }
        tripSource.setText(obj.optString("s_address"));
        tripDestination.setText(obj.optString("d_address"));
        // The rating text is shown only when the rating object exists and carries
        // "provider_rating"; otherwise the view is hidden.
        if (obj.has("rating") && obj.optJSONObject("rating") != null && obj.optJSONObject("rating").has("provider_rating")) {
            final String rating = obj.optJSONObject("rating").optString("provider_rating", "0");
            setTextInTv(R.id.tv_rating, rating);
        } else {
            setVisibility(R.id.tv_rating, View.GONE);
        }
    }

    private void loadProviderDetails(JSONObject obj) {
        JSONObject provider = obj.optJSONObject("provider");
        if (provider == null) return;

        // The avatar path from the provider object is appended to the storage base URL, so an
        // empty or missing avatar gives just the base and Glide falls back to the placeholder
        // image.
        String avatar = "https://rides.example/storage/" + provider.optString("avatar", "");
        loadProviderAvatar(avatar);

        String rating = provider.optString("rating", "0");
        setProviderRating(rating);

        String firstName = provider.optString("first_name", "");
        String lastName = provider.optString("last_name", "");
        setProviderName(firstName, lastName);
    }

    private void loadProviderAvatar(String avatar) {
        Glide.with(activity)
                .load(avatar)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.img_profile_placehodler)
                        .error(R.drawable.img_profile_placehodler))
                .into(tripProviderImg);
    }

    private void setProviderRating(String rating) {
        try {
            // A numeric string such as "4.5" sets four and a half stars; text that does not parse,
            // including "", resets the bar to 0.
            float ratingValue = Float.parseFloat(rating);
            tripProviderRating.setRating(ratingValue);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            tripProviderRating.setRating(0);
        }
    }

    private void setProviderName(String firstName, String lastName) {
        // The space is always inserted, so a missing last name leaves a trailing space.
        tripProviderName.setText(String.format("%s %s", firstName, lastName));
    }

    private void handleServiceType(JSONObject obj) {
        // A missing service_type becomes an empty object, so type and name read as "". The name
        // view is then set to empty text rather than left untouched.
        JSONObject serviceType = obj.optJSONObject("service_type") != null ? obj.optJSONObject("service_type") : new JSONObject();
        String type = serviceType.optString("type");

        // For assistance jobs, the drop-off and distance rows are hidden, since there is no
        // destination or distance to show.
        if (obj.has("service_type") && isAssistanceJob(type)) {
            findViewById(R.id.tv_detail_history).setVisibility(View.GONE);
            findViewById(R.id.lay_deatail_drop).setVisibility(View.GONE);
            findViewById(R.id.lay_distance_travel).setVisibility(View.GONE);
            findViewById(R.id.lay_dsitance_price).setVisibility(View.GONE);
        }

        String serviceName = serviceType.optString("name");
        ((TextView) findViewById(R.id.tvServiceType)).setText(serviceName);
    }

    private void setupInvoiceDownload(JSONObject obj) {
        String url = obj.optString("invoice_url");
        // The URL is captured when the response is handled. Whether the button is visible is
        // decided separately by the "invoice" preference.
        btnDownloadInvoice.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
    }

    /**
     * Parses the server's date-time format and returns day, short month name and year, using the
     * device's default locale.
     */
    private String getFormattedDate(String dateStr) throws ParseException {
        SimpleDateFormat dateInputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat dateOutputFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        return dateOutputFormat.format(dateInputFormat.parse(dateStr));
    }

    /**
     * Parses the same input format and returns a 12-hour time with an AM/PM marker, using the
     * device's default locale.
     */
    private String getFormattedTime(String dateStr) throws ParseException {
        SimpleDateFormat dateInputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat timeOutputFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        return timeOutputFormat.format(dateInputFormat.parse(dateStr));
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open invoice overlay and leaves the screen only when it is already
        // hidden.
        if (lnrInvoice.getVisibility() == View.VISIBLE) {
            hideInvoiceLayout();
        } else {
            super.onBackPressed();
        }
    }

    private void hideInvoiceLayout() {
        lnrInvoice.setVisibility(View.GONE);
    }

    /**
     * Set only by processIntentData; with these defaults, sendGetRequestDetails uses the normal
     * trip-details URL.
     */
    private boolean isCancelJob = false;
    private String provider_id = "";

    public void cancelRequest() {
        // An empty reason stops here with an error, before the loader is shown or any request is
        // made.
        if (cancelReason.isEmpty()) {
            displayMessage(getString(R.string.error_cancel_reason));
            return;
        }
        setLoading(R.id.lay_ride_history_shimmer, true);
        JSONObject object = new JSONObject();
        try {
            // The body carries the trip id from the intent JSON and the reason, which is either
            // typed text or a preset reason's tag.
            object.put("request_id", jsonObject.optString("id"));
            object.put("cancel_reason", cancelReason);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = "https://rides.example/api/user/cancel/request?lang=" + getAppLang();
        JsonObjectRequest mJsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, object, response -> {
            Log.v("CancelRequestResponse", response.toString());
            cancelReason = "";
            setLoading(R.id.lay_ride_history_shimmer, false);
            // A successful cancel clears the reason and closes the screen, returning to whatever
            // opened it.
            finish();
        }, error -> {
            setLoading(R.id.lay_ride_history_shimmer, false);
            NetworkResponse errorResponse = error.networkResponse;
            if (errorResponse != null && errorResponse.data != null) {
                try {
                    JSONObject errorObj = new JSONObject(new String(errorResponse.data));
                    // 400, 405 and 500 show the server's "message" field. For 401 the access token
                    // is refreshed and refreshTokenResponse calls cancelRequest again with the
                    // same reason. A body that is not JSON ends in the generic error.
                    if (errorResponse.statusCode == 400 || errorResponse.statusCode == 405 || errorResponse.statusCode == 500) {
                        try {
                            displayMessage(errorObj.optString("message"));
                        } catch (Exception e) {
                            displayMessage(getString(R.string.something_went_wrong));
                        }
                    } else if (errorResponse.statusCode == 401) {
                        refreshAccessToken(new JSONObject().put("tag", "cancelRequest"));
                    } else if (errorResponse.statusCode == 422) {
                        String json = UserApplication.trimMessage(new String(errorResponse.data));
                        if (!json.equals("")) {
                            displayMessage(json);
                        } else {
                            displayMessage(getString(R.string.please_try_again));
                        }
                    } else if (errorResponse.statusCode == 503) {
                        displayMessage(getString(R.string.server_down));
                    } else {
                        displayMessage(getString(R.string.please_try_again));
                    }
                } catch (Exception e) {
                    displayMessage(getString(R.string.something_went_wrong));
                }
            } else {
                displayMessage(getString(R.string.please_try_again));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Requested-With", "XMLHttpRequest");
                headers.put("Authorization", SharedHelper.getKey(context, "token_type") + " " + SharedHelper.getKey(context, "access_token"));
                return headers;
            }
        };
        UserApplication.getInstance().addToRequestQueue(mJsonObjectRequest);
    }

    /**
     * Parses with Locale.ENGLISH and returns the English short month name. Used only by
     * setScheduleDate.
     */
    private String getMonth(String dateStr) throws ParseException {
        Date dateObj = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(dateStr);
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateObj);
        SimpleDateFormat outputFormat = new SimpleDateFormat("MMM", Locale.ENGLISH);
        return outputFormat.format(cal.getTime());
    }

    /**
     * Returns the two-digit day of the month, e.g. "05" for the fifth, parsed with Locale.ENGLISH.
     */
    private String getDate(String dateStr) throws ParseException {
        Date dateObj = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(dateStr);
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateObj);
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd", Locale.ENGLISH);
        return outputFormat.format(cal.getTime());
    }

    /**
     * Returns the four-digit year from the same server format.
     */
    private String getYear(String dateStr) throws ParseException {
        Date dateObj = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(dateStr);
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateObj);
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy", Locale.ENGLISH);
        return outputFormat.format(cal.getTime());
    }

    /**
     * Returns a 12-hour time with an English AM/PM marker, whatever the device locale.
     */
    private String getTime(String dateStr) throws ParseException {
        Date dateObj = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(dateStr);
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateObj);
        SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        return outputFormat.format(cal.getTime());
    }

    /**
     * Reruns the request named by the tag that was passed to refreshAccessToken. A missing or
     * unknown tag does nothing, and exceptions from the rerun are swallowed.
     */
    @Override
    public void refreshTokenResponse(JSONObject obj) {

        try {
            switch (obj.getString("tag")) {
                case "cancelRequest":
                    cancelRequest();
                    break;
                case "getRequestDetails":
                    getRequestDetails();
                    break;
                case "requestUpcomingTripDetails":
                    requestUpcomingTripDetails();
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public String getToolbarTitle() {
        return getString(R.string.details);
    }


    // Upcoming trip details implementation
    private void requestUpcomingTripDetails() {
        setLoading(R.id.lay_ride_history_shimmer, true);
        // Unlike the past-trip request, this URL does not vary with isCancelJob or provider_id.
        final String url = "https://rides.example/api/user/upcoming/trip/details?request_id=" + jsonObject.optString("id") + "&lang=" + getAppLang();
        JsonArrayRequest request = new JsonArrayRequest(url,
                this::handleUpcomingTripDetailsResponse,
                this::handleUpcomingTripDetailsError) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Requested-With", "XMLHttpRequest");
                headers.put("Authorization", SharedHelper.getKey(context, "token_type") + " " + SharedHelper.getKey(context, "access_token"));
                return headers;
            }
        };
        UserApplication.getInstance().addToRequestQueue(request);
    }

    private void handleUpcomingTripDetailsResponse(JSONArray responseArray) {
        // The loader is hidden before any parsing, so it goes away even when the response array is
        // empty.
        setLoading(R.id.lay_ride_history_shimmer, false);
        setUpcomingRideDetails(responseArray);
    }

    /**
     * Starts from the generic retry text and only replaces it for known statuses. A body that is
     * not JSON is swallowed and that generic text is shown. For 401 it returns without a message,
     * because the refresh path reruns this request.
     */
    private void handleUpcomingTripDetailsError(VolleyError error) {
        setLoading(R.id.lay_ride_history_shimmer, false);
        String errorMsg = getString(R.string.please_try_again);
        String json;
        NetworkResponse errorResponse = error.networkResponse;
        if (errorResponse != null && errorResponse.data != null) {
            try {
                JSONObject errorObj = new JSONObject(new String(errorResponse.data));
                switch (errorResponse.statusCode) {
                    case 400:
                    case 405:
                    case 500:
                        errorMsg = errorObj.optString("message", errorMsg);
                        break;
                    case 401:
                        refreshAccessToken(new JSONObject().put("tag", "requestUpcomingTripDetails"));
                        return;
                    case 422:
                        json = UserApplication.trimMessage(new String(errorResponse.data));
                        if (json != null && !json.equals("")) {
                            errorMsg = json;
                        }
                        break;
                    case 503:
                        errorMsg = getString(R.string.server_down);
                        break;
                }
            } catch (Exception e) {
            }
        }
        displayMessage(errorMsg);
    }

    private void setUpcomingRideDetails(JSONArray res) {
        Log.v("GetPaymentList", res.toString());
        // The content layout is revealed only for a non-empty array, so an empty result leaves the
        // screen blank after the loader hides.
        if (res.length() > 0) {
            JSONObject obj = res.optJSONObject(0);
            if (obj != null) {
                setStaticMap(obj);
                setPaymentDetails(obj);
                setScheduleDate(obj);
                setBookingId(obj);
                setProviderDetails(obj);
                setPaymentTypeImage(obj);
                setSourceAndDestination(obj);
                setServiceType(obj);
            }
            setLoading(R.id.lay_ride_history_shimmer, false);
            parentLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setStaticMap(JSONObject obj) {
        String mapUrl = obj.optString("static_map").replace("320", "1000").replace("130", "500");
        Glide.with(activity).load(mapUrl).apply(new RequestOptions().placeholder(R.drawable.map_pace_holder_img).error(R.drawable.map_pace_holder_img)).into(tripImg);
    }

    private void setPaymentDetails(JSONObject obj) {
        // Apart from SWISH_OR_CARD, the raw payment_mode text is shown as it comes, unlike the
        // past path, which maps modes to string resources.
        if (obj.optString("payment_mode").equalsIgnoreCase("SWISH_OR_CARD")) {
            paymentType.setText(R.string.swish_card);
        } else {
            paymentType.setText(obj.optString("payment_mode"));
        }
        String isReturnTrip = obj.optString("is_return_trip", "0");
        String returntrip = obj.optString("returntrip", "0");
        // The return fare is used only when both return flags are active; otherwise "amount" is
        // shown.
        if (isActive(isReturnTrip) && (isActive(returntrip))) {
            String totalAmount = getCurrency() + roundOffValue(obj.optString("return_amount"));
            tripAmount.setText(totalAmount);
        } else {
            String totalAmount = getCurrency() + roundOffValue(obj.optString("amount"));
            tripAmount.setText(totalAmount);
        }
    }

    private void setScheduleDate(JSONObject obj) {
        String scheduleAt = obj.optString("schedule_at");
        String createdAt = obj.optString("created_at");
        // schedule_at is preferred when it is non-empty and not the literal "null". The fallback
        // to created_at does not check for emptiness, so an empty value hits ParseException and
        // leaves the date unchanged.
        if (scheduleAt != null && !scheduleAt.isEmpty() && !scheduleAt.equalsIgnoreCase("null")) {
            try {
                // The text is day + "th", month, year, a line break, then the time. Every part is
                // parsed separately from the same string.
                tripDate.setText(getDate(scheduleAt) + "th" + " " + getMonth(scheduleAt) + " " + getYear(scheduleAt) + "\n" + getTime(scheduleAt));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (createdAt != null && !createdAt.equalsIgnoreCase("null")) {
            try {
                tripDate.setText(getDate(createdAt) + "th" + " " + getMonth(createdAt) + " " + getYear(createdAt) + "\n" + getTime(createdAt));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    private void setBookingId(JSONObject obj) {
        String bookingID = obj.optString("booking_id");
        // Also fills the travel-time label, even though the name only mentions the booking id.
        lblTimeTaken.setText(obj.optString("travel_time"));
        if (!bookingID.isEmpty()) {
            booking_id.setText(bookingID);
        }
    }

    /**
     * Shared by both paths. Besides building driver, it loads the avatar, rating and name through
     * loadProviderDetails.
     */
    private void setProviderDetails(JSONObject obj) {
        JSONObject provider = obj.optJSONObject("provider");
        if (provider != null) {
            driver = new Driver();
            driver.setFname(provider.optString("first_name"));
            driver.setLname(provider.optString("last_name"));
            driver.setMobile(provider.optString("mobile"));
            driver.setEmail(provider.optString("email"));
            driver.setImg(provider.optString("avatar"));
            driver.setRating(provider.optString("rating"));
            loadProviderDetails(obj);
            // Only an empty mobile hides the button. A literal "null" still shows it, and
            // makePhoneCall then rejects that value with a message.
            btnCall.setVisibility(driver.getMobile().isEmpty() ? View.GONE : View.VISIBLE);
            // With the code_base_job_req switch on, the provider's id is shown in the driver code
            // row.
            if (isSwitchEnable("code_base_job_req")) {
                viewHideShow(R.id.lay_driver_code, true);
                setTextInTv(R.id.tv_driver_code, provider.optString("id"));
            }
        } else {
            btnCall.setVisibility(View.GONE);
            tripProviderRating.setVisibility(View.GONE);
        }
    }


    private void setPaymentTypeImage(JSONObject obj) {
        String paymentMode = obj.optString("payment_mode");
        // Compared in any case, so "SWISH_OR_CARD" from the server matches too. Any mode that is
        // neither this nor cash gets the card icon.
        if (paymentMode.equalsIgnoreCase("swish_or_card")) {
            paymentTypeImg.setImageResource(R.drawable.swish_card);
        } else if (paymentMode.equalsIgnoreCase("CASH")) {
            paymentTypeImg.setImageResource(R.drawable.money_icon);
        } else {
            paymentTypeImg.setImageResource(R.drawable.visa);
        }
    }

    private void setSourceAndDestination(JSONObject obj) {
        tripSource.setText(obj.optString("s_address"));
        tripDestination.setText(obj.optString("d_address"));
    }

    private void setServiceType(JSONObject obj) {
        JSONObject serviceType = obj.optJSONObject("service_type");
        // Without a service_type object the service name view keeps its layout text.
        if (serviceType == null) return;
        setTripAmount(serviceType);
        setServiceTypeName(serviceType);
        setDetailDropVisibility(obj, serviceType);
    }

    private void setServiceTypeName(JSONObject serviceType) {
        String serviceName = serviceType.optString("name");
        ((TextView) findViewById(R.id.tvServiceType)).setText(serviceName);
    }

    private void setDetailDropVisibility(JSONObject obj, JSONObject serviceType) {
        if (!obj.has("service_type")) return;
        String type = serviceType.optString("type", "");
        // Unlike the past path, rental trips also hide the drop-off row here.
        if (isAssistanceJob(type) || type.equalsIgnoreCase("rental")) {
            findViewById(R.id.lay_deatail_drop).setVisibility(View.GONE);
        }
    }

    /**
     * Report images are shown only when the report_images_driver switch is on and the array is
     * non-empty. JobImagesHelper is created for its side effects on the passed views, and no
     * reference to it is kept.
     */
    private void handleJobImages(JSONObject obj) {
        if (isSwitchEnable("report_images_driver")) {
            if (obj.has("driver_report_images")) {
                if (obj.optJSONArray("driver_report_images").length() > 0) {
                    JSONArray jsonArray = obj.optJSONArray("driver_report_images");
                    RecyclerView recyclerView = findViewById(R.id.recycler_view_job_img);
                    RelativeLayout lay_doc_full_outside = findViewById(R.id.lay_doc_full_outside);
                    CarouselView carouselView_doc = findViewById(R.id.carouselView_doc);
                    ImageView img_close_slider = findViewById(R.id.img_close_slider);
                    new JobImagesHelper(context, recyclerView, lay_doc_full_outside, carouselView_doc, img_close_slider, jsonArray);
                }
            }
        }

    }

    /**
     * Shows the breakdown container, then the base fee and total, then each optional charge gated
     * by its own flag.
     */
    private void handleCancelFeeBreakDown(JSONObject cancelPaymentDetails) {
        setVisibility(R.id.lay_cancel_charge_breakdown, View.VISIBLE);
        handleBaseCancelFee(cancelPaymentDetails);
        handleCompCommissionCancel(cancelPaymentDetails);
        handleBookingFeeCancel(cancelPaymentDetails);
        handleTaxonCancel(cancelPaymentDetails);
        handleGovtChargeCancel(cancelPaymentDetails);
        handleBankChargesCancel(cancelPaymentDetails);
    }

    private void handleBaseCancelFee(JSONObject cancelPaymentDetails) {
        // The base fee and the total deduction are shown whenever the breakdown is, with no flag
        // check, both rounded through roundOffValue.
        String cancelledamount = getCurrency() + roundOffValue(cancelPaymentDetails.optString("cancellation_value"));
        setTextInTv(R.id.tv_base_cancel_amt, cancelledamount);
        viewHideShow(R.id.lay_base_cancel_amt, true);
        String totalCancellationdeduction = getCurrency() + roundOffValue(cancelPaymentDetails.optString("total_cancellation_deduction"));
        setTextInTv(R.id.tv_total_cancel_charge, totalCancellationdeduction);
        setVisibility(R.id.lay_cancel_charge, View.VISIBLE);
    }

    /**
     * Same percent-or-fixed label pattern as the invoice commission, reading the
     * cancellation-specific keys.
     */
    private void handleCompCommissionCancel(JSONObject cancelPaymentDetails) {
        if (isActive(cancelPaymentDetails.optString("commission_deduction"))) {
            String percent = cancelPaymentDetails.optString("commission_percentage");
            String type = cancelPaymentDetails.optString("commission_type");
            String fee = roundOffValue(cancelPaymentDetails.optString("commission_price"));
            String currencySymbol = type.equalsIgnoreCase("fixed") ? getCurrency() : "%";
            setTextInTv(R.id.tv_lbl_comm_cancel, getString(R.string.rideshare_fee) + " " + percent + currencySymbol);
            setTextInTv(R.id.tv_comp_comm_cancel, getCurrency() + fee);
            setVisibility(R.id.lay_comp_comm_cancel, View.VISIBLE);
        }
    }

    /**
     * This object uses camel-case keys for the booking fee, unlike the snake_case keys of the
     * other cancel charges.
     */
    private void handleBookingFeeCancel(JSONObject cancelPaymentDetails) {
        if (isActive(cancelPaymentDetails.optString("bookingFeeActive"))) {
            String fee = roundOffValue(cancelPaymentDetails.optString("bookingFeeAmount"));

            setTextInTv(R.id.tv_booking_fee_cancel, getCurrency() + fee);
            setVisibility(R.id.lay_booking_fee_cancel, View.VISIBLE);
        }
    }

    /**
     * Writes into tv_tax_cancel, the same view that loadPaymentDetails binds as lblTaxPrice.
     */
    private void handleTaxonCancel(JSONObject cancelPaymentDetails) {
        if (isActive(cancelPaymentDetails.optString("tax_active"))) {
            String percent = cancelPaymentDetails.optString("tax_percentage");
            String type = cancelPaymentDetails.optString("tax_type");
            String fee = roundOffValue(cancelPaymentDetails.optString("tax_price"));
            String currencySymbol = type.equalsIgnoreCase("fixed") ? getCurrency() : "%";
            setTextInTv(R.id.tv_tax_perct_cancel, getString(R.string.tax_applied) + " " + percent + currencySymbol);
            setTextInTv(R.id.tv_tax_cancel, getCurrency() + fee);
            setVisibility(R.id.lay_tax_cancel, View.VISIBLE);
        }
    }

    /**
     * Flag-gated government charge on cancellation, rounded before display.
     */
    private void handleGovtChargeCancel(JSONObject cancelPaymentDetails) {
        if (isActive(cancelPaymentDetails.optString("government_charges_active"))) {
            String fee = roundOffValue(cancelPaymentDetails.optString("government_charges"));
            setTextInTv(R.id.tv_fix_govt_charge_cancel, getCurrency() + fee);
            setVisibility(R.id.lay_fix_govt_charge_cancel, View.VISIBLE);
        }
    }

    /**
     * Percent-or-fixed label from bank_charges_type, with the amount rounded before display, just
     * like the invoice version.
     */
    private void handleBankChargesCancel(JSONObject cancelPaymentDetails) {
        if (isActive(cancelPaymentDetails.optString("bank_charges_active"))) {
            String percent = cancelPaymentDetails.optString("bank_charges_value");
            String type = cancelPaymentDetails.optString("bank_charges_type");
            String fee = cancelPaymentDetails.optString("bank_charges_amount");
            String currencySymbol = type.equalsIgnoreCase("fixed") ? getCurrency() : "%";
            setTextInTv(R.id.lbl_bank_charges_cancel, getString(R.string.bank_charges) + " " + percent + currencySymbol);
            setTextInTv(R.id.tv_bank_charges_cancel, getCurrency() + roundOffValue(fee));
            setVisibility(R.id.lay_bank_charges_cancel, View.VISIBLE);
        }
    }
}
