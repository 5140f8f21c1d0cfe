/*
 * Shows the signed-in user's scheduled trips as a list and lets the user cancel one.
 * getUpcomingList fetches a JSON array on resume and on swipe refresh, then wraps it in a new
 * UpcomingsAdapter that binds each trip object to a row. The cancel dialog writes the chosen or
 * typed reason into the shared cancelReason field before cancelRequest posts it, and a successful
 * cancel reloads the list. On HTTP 401 both requests pass a tagged JSON object to
 * refreshAccessToken, and refreshTokenResponse repeats the call named by that tag. The context and
 * activity fields are set in onAttach and are used by request headers, the layout manager, dialogs
 * and Glide.
 */
package com.jalviren.customer.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jalviren.customer.Activities.HistoryDetailsActivity;
import com.jalviren.customer.Helper.ConnectionHelper;
import com.jalviren.customer.Helper.SharedHelper;
import com.jalviren.customer.R;
import com.jalviren.customer.UserApplication;
import com.jalviren.customer.Utils.Utilities;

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

public class ScheduleRideFragment extends BaseFragment {
    // Upcoming (scheduled) bookings page
    RecyclerView recyclerView;
    /**
     * Shown in place of the list when the fetch returns no trips or no array; hidden again when
     * trips arrive.
     */
    RelativeLayout errorLayout;
    ConnectionHelper helper;
    /**
     * Read when the views are set up, and again on each resume and swipe refresh.
     */
    Boolean isInternet;
    UpcomingsAdapter upcomingsAdapter;
    Utilities utils = new Utilities();
    Context context;
    Activity activity;
    /**
     * Holds the reason for the cancel in progress: a radio button's tag, or the typed text when
     * "other" is chosen. cancelRequest reads it and refuses to send while it is empty.
     */
    String cancelReason;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_schedule_ride, container, false);

        // rootView must be assigned before this call, because every lookup inside reads from it.
        findViewByIdAndInitialize();
        return rootView;
    }

    public void findViewByIdAndInitialize() {
        recyclerView = rootView.findViewById(R.id.recyclerView);
        errorLayout = rootView.findViewById(R.id.errorLayout);
        // Starts hidden so an empty-state message appears only after a fetch has actually come
        // back empty.
        errorLayout.setVisibility(View.GONE);
        helper = new ConnectionHelper(getActivity());
        isInternet = helper.isConnectingToInternet();

        SwipeRefreshLayout swipe = rootView.findViewById(R.id.lay_swipe);

        // Connectivity is checked again on each pull rather than taken from the value read at
        // setup, so pulling after reconnecting works.
        swipe.setOnRefreshListener(() -> {
            isInternet = helper.isConnectingToInternet();
            if (isInternet) {
                getUpcomingList();
                // The swipe layout is hidden while the request runs; stopRefresh, called from both
                // the success and error callbacks, makes it visible again.
                setVisibility(R.id.lay_swipe, View.GONE);
            } else {
                // When offline nothing is fetched, and the spinner is stopped at once so it does
                // not keep spinning.
                stopRefresh();
            }
        });
    }

    /**
     * Makes the swipe layout visible and, only if its spinner is running, stops it and turns the
     * shimmer off. Callers also turn the shimmer off themselves, so it ends even when no pull was
     * in progress.
     */
    private void stopRefresh() {

        setVisibility(R.id.lay_swipe, View.VISIBLE);

        if (rootView.findViewById(R.id.lay_swipe) != null) {
            if (((SwipeRefreshLayout) rootView.findViewById(R.id.lay_swipe)).isRefreshing()) {
                ((SwipeRefreshLayout) rootView.findViewById(R.id.lay_swipe)).setRefreshing(false);
                setLoading(R.id.lay_booking_history_shimmer, false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loaded each time home comes back, so a trip cancelled elsewhere leaves the list. When
        // offline nothing is fetched, and since errorLayout starts hidden, the page stays blank.
        isInternet = helper.isConnectingToInternet();
        if (isInternet) {
            getUpcomingList();
        }
    }

    public void getUpcomingList() {

        // The shimmer placeholder stays on until either callback below turns it off.
        setLoading(R.id.lay_booking_history_shimmer, true);

        String langQuery = "?lang=" + getPhoneLanguage();

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest("https://rides.example/api/user/upcoming/trips" + langQuery, response -> {

            Utilities.print("GetHistoryList", response.toString());

            // A fresh adapter and layout manager are built on every successful fetch, so the list
            // always shows just the latest server array and never merges it with older rows.
            if (response != null) {

                upcomingsAdapter = new UpcomingsAdapter(response);

                // Uses the context stored in onAttach(Context); the fragment must be attached
                // before the response arrives.
                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context.getApplicationContext());
                recyclerView.setLayoutManager(mLayoutManager);
                recyclerView.setItemAnimator(new DefaultItemAnimator());

                // An empty array, zero items, shows errorLayout and hides the list instead of
                // attaching an empty adapter.
                if (upcomingsAdapter != null && upcomingsAdapter.getItemCount() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    errorLayout.setVisibility(View.GONE);
                    recyclerView.setAdapter(upcomingsAdapter);
                } else {
                    errorLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            } else {
                errorLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }

            stopRefresh();
            setLoading(R.id.lay_booking_history_shimmer, false);
        }, error -> {
            stopRefresh();
            setLoading(R.id.lay_booking_history_shimmer, false);
            NetworkResponse errorRes = error.networkResponse;
            if (errorRes != null && errorRes.data != null) {
                try {
                    // The error body is parsed as a JSON object before the status is checked, so a
                    // non-JSON body of any status lands in the outer catch and shows
                    // something_went_wrong.
                    JSONObject jsonObject = new JSONObject(new String(errorRes.data));
                    // For 400, 405 and 500 the server's own "message" text is shown; optString
                    // gives an empty string when the key is absent.
                    if (errorRes.statusCode == 400 || errorRes.statusCode == 405 || errorRes.statusCode == 500) {
                        try {
                            displayMessage(jsonObject.optString("message"));
                        } catch (Exception e) {
                            displayMessage(getString(R.string.something_went_wrong));
                        }
                    } else if (errorRes.statusCode == 401) {
                        // The tag is the only data needed to repeat this call, because the list
                        // request takes no arguments; refreshTokenResponse switches on the same
                        // key.
                        refreshAccessToken(new JSONObject().put("tag", "getUpcomingList"));
                    } else if (errorRes.statusCode == 422) {
                        // For 422 the raw body is passed through UserApplication.trimMessage; an
                        // empty result falls back to please_try_again.
                        String json = UserApplication.trimMessage(new String(errorRes.data));
                        if (!json.equals("") && json != null) {
                            displayMessage(json);
                        } else {
                            displayMessage(getString(R.string.please_try_again));
                        }
                    } else if (errorRes.statusCode == 503) {
                        displayMessage(getString(R.string.server_down));
                    } else {
                        displayMessage(getString(R.string.please_try_again));
                    }
                } catch (Exception e) {
                    displayMessage(getString(R.string.something_went_wrong));
                }

            } else if (error instanceof NoConnectionError) {
                displayMessage(getString(R.string.oops_connect_your_internet));
            } else if (error instanceof NetworkError) {
                displayMessage(getString(R.string.oops_connect_your_internet));
            } else if (error instanceof TimeoutError) {
                // A timeout sends the same request again, which also turns the shimmer back on
                // through getUpcomingList.
                getUpcomingList();
            }

        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Requested-With", "XMLHttpRequest");
                // Joins the stored token type and access token with one space; for a type of
                // Bearer and a token abc the header value is "Bearer abc".
                headers.put("Authorization", "" + SharedHelper.getKey(context, "token_type") + " " + SharedHelper.getKey(context, "access_token"));
                return headers;

            }
        };
        UserApplication.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // One of two attach overloads; this one supplies the context used for requests, stored
        // keys and dialogs.
        this.context = context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The Activity overload keeps the activity used by Glide and by the cancel dialog's layout
        // inflater.
        this.activity = activity;
    }


    @Override
    public void refreshTokenResponse(JSONObject responseObject) {
        try {
            // getString throws if "tag" is missing; the empty catch then drops the retry without
            // any message.
            String tag = responseObject.getString("tag");
            switch (tag) {
                case "getUpcomingList":
                    getUpcomingList();
                    break;
                case "cancelRequest":
                    // A cancel retry needs the request id carried in the object built by
                    // cancelRequest's 401 branch. cancelReason still holds the reason from the
                    // dialog, so the same reason is sent again.
                    String cancelRequestId = responseObject.getString("request_id");
                    cancelRequest(cancelRequestId);
                    // The list is also reloaded straight away, besides the reload that
                    // cancelRequest makes on success.
                    getUpcomingList();
                    break;
            }
        } catch (Exception e) {

        }
    }

    @Override
    public String getToolbarTitle() {
        // Returns no toolbar title for this page.
        return null;
    }


    /**
     * Holds the fetched JSON array as is and reads fields from it each time a row is bound, with
     * no model objects in between.
     */
    private class UpcomingsAdapter extends RecyclerView.Adapter<UpcomingsAdapter.MyViewHolder> {
        // Adapter for the upcoming bookings list
        JSONArray jsonArray;

        public UpcomingsAdapter(JSONArray jsonArray) {
            this.jsonArray = jsonArray;
        }

        /**
         * Adds each element of the given array to the end of the held array in order; a
         * JSONException stops the copy partway and the items already added stay.
         */
        public void append(JSONArray jsonArray) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    this.jsonArray.put(jsonArray.get(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is inflated from upcoming_booking_item; MyViewHolder looks up all of its
            // child views once.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.upcoming_booking_item, parent, false);
            return new MyViewHolder(view);

        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {


            // The map's size "320x130" is asked for as "1000x500".
            Glide.with(activity).load(jsonArray.optJSONObject(position).optString("static_map").replace("320x130", "1000x500")).apply(new RequestOptions().placeholder(R.drawable.placeholder).error(R.drawable.placeholder)).into(holder.tripImg);


            // A status equal to "requested", in any case, gets the blue background; every other
            // non-empty status gets the green one.
            String jobStatus = jsonArray.optJSONObject(position).optString("status");
            if (jobStatus != null && !jobStatus.isEmpty()) {
                holder.jobStatusTv.setText(jobStatus);
                holder.jobStatusTv.setVisibility(View.VISIBLE);

                if (jobStatus.equalsIgnoreCase("requested")) {
                    holder.jobStatusTv.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.blue_round_button));
                } else {
                    holder.jobStatusTv.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.green_round_button));
                }

            }

            // Only a non-empty booking id is written, with the prefix "Booking ID:"; for an id of
            // 123 the row reads "Booking ID:123".
            if (jsonArray.optJSONObject(position).optString("booking_id") != null && !jsonArray.optJSONObject(position).optString("booking_id").equalsIgnoreCase("")) {
                holder.booking_id.setText("Booking ID:" + jsonArray.optJSONObject(position).optString("booking_id"));
            }
            if (jsonArray.optJSONObject(position).optString("s_address") != null && !jsonArray.optJSONObject(position).optString("s_address").equalsIgnoreCase("")) {
                holder.dh_source.setText(jsonArray.optJSONObject(position).optString("s_address"));
            }
            if (jsonArray.optJSONObject(position).optString("d_address") != null && !jsonArray.optJSONObject(position).optString("d_address").equalsIgnoreCase("")) {
                holder.dh_destination.setText(jsonArray.optJSONObject(position).optString("d_address"));
            }
            try {
                // schedule_at is preferred. A missing key, an empty value, or the literal text
                // "null" falls back to created_at. Both must match yyyy-MM-dd HH:mm:ss or the
                // ParseException is printed and the date fields are left as they were.
                if (!jsonArray.optJSONObject(position).optString("schedule_at", "").isEmpty() && !jsonArray.optJSONObject(position).optString("schedule_at").equalsIgnoreCase("null")) {
                    String scheduleDate = jsonArray.optJSONObject(position).optString("schedule_at");

                    try {
                        holder.tripDate.setText(getDate(scheduleDate) + "th " + getMonth(scheduleDate) + " " + getYear(scheduleDate));
                        holder.tripTime.setText(getTime(scheduleDate));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else if (!jsonArray.optJSONObject(position).optString("created_at", "").isEmpty() && !jsonArray.optJSONObject(position).optString("created_at").equalsIgnoreCase("null")) {
                    String createdDate = jsonArray.optJSONObject(position).optString("created_at");
                    try {
                        holder.tripDate.setText(getDate(createdDate) + "th " + getMonth(createdDate) + " " + getYear(createdDate));
                        holder.tripTime.setText(getTime(createdDate));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // getJSONObject throws if the item is not an object. When that happens, the
                // JSONException skips the whole service block for this row.
                JSONObject serviceObj = jsonArray.getJSONObject(position).optJSONObject("service_type");

                if (serviceObj != null) {
                    String name = serviceObj.optString("name");

                    holder.car_name.setText(name);
                    // A trip whose is_free value equals "true" in any case shows the free label
                    // instead of a price.
                    if (jsonArray.optJSONObject(position).optString("is_free").equalsIgnoreCase("true")) {
                        holder.tripAmount.setText(getString(R.string.str_free));
                    } else {
                        // getString throws if either flag is missing, which skips the rest of this
                        // block, including the service image and drop visibility, for this row.
                        String isReturn = jsonArray.optJSONObject(position).getString("is_return_trip");
                        String returnTrip = jsonArray.optJSONObject(position).getString("returntrip");

                        // return_amount is shown only when both return flags pass isActive;
                        // otherwise the plain amount is shown. Either way the amount follows the
                        // currency prefix from getCurrency.
                        if (isActive(isReturn) && isActive(returnTrip)) {
                            holder.tripAmount.setText(getCurrency() + jsonArray.optJSONObject(position).optString("return_amount"));
                        } else {
                            holder.tripAmount.setText(getCurrency() + jsonArray.optJSONObject(position).optString("amount"));
                        }
                    }

                    Glide.with(activity).load(serviceObj.optString("image")).apply(new RequestOptions().placeholder(R.drawable.placeholder).error(R.drawable.placeholder).dontAnimate()).into(holder.driver_image);
                    String serviceType = serviceObj.optString("type");

                    // Service types accepted by isAssistanceJob, and "rental" in any case, hide
                    // both drop views; all other types show them.
                    if (isAssistanceJob(serviceType) || serviceType.equalsIgnoreCase("rental")) {
                        holder.lay_drop.setVisibility(View.GONE);
                        holder.tv_drop.setVisibility(View.GONE);
                    } else {
                        holder.lay_drop.setVisibility(View.VISIBLE);
                        holder.tv_drop.setVisibility(View.VISIBLE);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The click handler keeps this row's position from the moment of binding and reads the
            // trip id from jsonArray when the submit button is pressed.
            holder.btnCancel.setOnClickListener(v -> {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                View viewCancel = activity.getLayoutInflater().inflate(R.layout.cancel_dialog, null);
                // Fills the radio buttons and chooses the starting selection before the dialog is
                // built, so the dialog opens already set up.
                setCancelDialogData(viewCancel);
                Button button = viewCancel.findViewById(R.id.submit_btn);
                EditText editText = viewCancel.findViewById(R.id.reason_etxt);
                builder.setView(viewCancel);
                final AlertDialog alertDialog = builder.create();
                // The window background is made transparent so only the dialog layout's own
                // drawable shows.
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                button.setOnClickListener(v1 -> {
                    RadioGroup radioGroup = viewCancel.findViewById(R.id.rb_grp_cancel_reason);
                    int selectedReason = radioGroup.getCheckedRadioButtonId();
                    RadioButton selectedRadioButton = radioGroup.findViewById(selectedReason);
                    // Each reason button's tag holds the id stored by setCancelDialogData, and
                    // that id is sent as the reason.
                    String selectedReasonId = (String) selectedRadioButton.getTag();

                    // For "other", the typed text is the reason. cancelRequest rejects empty text
                    // with a message, and the dialog stays open only in that case so the user can
                    // type and submit again.
                    if (selectedReason == R.id.rb_other) {
                        cancelReason = editText.getText().toString();

                        cancelRequest(jsonArray.optJSONObject(position).optString("id"));
                        if (!cancelReason.isEmpty()) {

                            alertDialog.dismiss();
                        }
                    } else {
                        cancelReason = selectedReasonId;
                        cancelRequest(jsonArray.optJSONObject(position).optString("id"));

                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            });
        }

        @Override
        public int getItemCount() {
            // One row per array element.
            return jsonArray.length();
        }

        /**
         * Binds the row's child views once. A click on the row opens the trip's details.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {

            TextView jobStatusTv, tripDate, tripTime, tripAmount, booking_id, dh_source, dh_destination, car_name;
            ImageView tripImg, driver_image;
            AppCompatButton btnCancel;
            View lay_drop;
            View tv_drop;

            public MyViewHolder(View view) {
                super(view);

                jobStatusTv = view.findViewById(R.id.tv_job_status);
                tripDate = view.findViewById(R.id.tripDate);
                tripTime = view.findViewById(R.id.tripTime);
                tripAmount = view.findViewById(R.id.tripAmount);
                booking_id = view.findViewById(R.id.booking_id);
                dh_source = view.findViewById(R.id.dh_source);
                dh_destination = view.findViewById(R.id.dh_destination);
                tripImg = view.findViewById(R.id.tripImg);
                car_name = view.findViewById(R.id.car_name);
                driver_image = view.findViewById(R.id.driver_image);
                btnCancel = view.findViewById(R.id.btnCancel);
                lay_drop = view.findViewById(R.id.lay_drop);
                tv_drop = view.findViewById(R.id.tv_drop);

                view.setOnClickListener(v -> {
                    // getAdapterPosition is read at click time, so the row's current position is
                    // used and not the one it had when it was bound.
                    JSONObject object = jsonArray.optJSONObject(getAdapterPosition());
                    // Free trips do not react to taps; every other trip opens
                    // HistoryDetailsActivity.
                    if (object.has("is_free") && object.optString("is_free").equalsIgnoreCase("true")) {
                        return;
                    } else {
                        Intent i = new Intent(getActivity(), HistoryDetailsActivity.class);
                        // CLEAR_TOP removes activities above an existing HistoryDetailsActivity in
                        // the task instead of stacking a second copy.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Utilities.print("Intent", "" + jsonArray.optJSONObject(getAdapterPosition()).toString());
                        // The whole trip object goes over as a JSON string under "post_value", and
                        // "upcoming_trips" tells the details screen which list it came from.
                        i.putExtra("post_value", jsonArray.optJSONObject(getAdapterPosition()).toString());
                        i.putExtra("tag", "upcoming_trips");
                        startActivity(i);
                    }
                });

            }
        }
    }

    /**
     * Fills the five reason buttons with text and id tags read from SharedHelper. The
     * checked-change listener is registered before any setChecked call, so the first selection
     * also sets whether the text box is visible. The box shows only for "other". When the stored
     * cancel_reason is not "1", the list is hidden and "other" is preselected, so only a typed
     * reason can be given; otherwise the first reason is preselected.
     */
    public void setCancelDialogData(View viewCancel) {
        ((RadioButton) viewCancel.findViewById(R.id.rb_reason_one)).setText(SharedHelper.getKey(context, "cancel_reason_customer_1"));
        ((RadioButton) viewCancel.findViewById(R.id.rb_reason_one)).setTag(SharedHelper.getKey(context, "cust_id_one"));

        ((RadioButton) viewCancel.findViewById(R.id.rb_reason_two)).setText(SharedHelper.getKey(context, "cancel_reason_customer_2"));
        ((RadioButton) viewCancel.findViewById(R.id.rb_reason_two)).setTag(SharedHelper.getKey(context, "cust_id_two"));
        ((RadioButton) viewCancel.findViewById(R.id.rb_reason_three)).setText(SharedHelper.getKey(context, "cancel_reason_customer_3"));
        ((RadioButton) viewCancel.findViewById(R.id.rb_reason_three)).setTag(SharedHelper.getKey(context, "cust_id_three"));

        ((RadioButton) viewCancel.findViewById(R.id.rb_reason_four)).setText(SharedHelper.getKey(context, "cancel_reason_customer_4"));
        ((RadioButton) viewCancel.findViewById(R.id.rb_reason_four)).setTag(SharedHelper.getKey(context, "cust_id_four"));
        ((RadioButton) viewCancel.findViewById(R.id.rb_reason_five)).setText(SharedHelper.getKey(context, "cancel_reason_customer_5"));
        ((RadioButton) viewCancel.findViewById(R.id.rb_reason_five)).setTag(SharedHelper.getKey(context, "cust_id_five"));

        ((RadioGroup) viewCancel.findViewById(R.id.rb_grp_cancel_reason)).setOnCheckedChangeListener((radioGroup, id) -> {
            if (id == R.id.rb_other) {
                viewCancel.findViewById(R.id.reason_etxt).setVisibility(View.VISIBLE);
            } else {
                viewCancel.findViewById(R.id.reason_etxt).setVisibility(View.GONE);
            }
        });
        if (!SharedHelper.getKey(context, "cancel_reason").equals("" + 1)) {
            viewCancel.findViewById(R.id.rb_grp_cancel_reason).setVisibility(View.GONE);
            ((RadioButton) viewCancel.findViewById(R.id.rb_other)).setChecked(true);
        } else {
            ((RadioButton) viewCancel.findViewById(R.id.rb_reason_one)).setChecked(true);
        }
    }

    public void cancelRequest(String requestId) {// Cancels the booking
        // Guards both ways of getting here, the dialog and the token retry: with no reason the
        // user gets error_cancel_reason and nothing is sent.
        if (cancelReason.isEmpty()) {
            displayMessage(getString(R.string.error_cancel_reason));
            return;
        }
        // The loader from the base class is dismissed in both callbacks below.
        progressLoader.show();
        JSONObject object = new JSONObject();
        try {
            object.put("request_id", requestId);
            object.put("cancel_reason", cancelReason);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The language comes from getAppLang here, while the list request uses getPhoneLanguage.
        String url = "https://rides.example/api/user/cancel/request?lang=" + getAppLang();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, object, response -> {

            Utilities.print("CancelRequestResponse", response.toString());
            progressLoader.dismiss();
            // A successful cancel reloads the list so the cancelled trip leaves it.
            getUpcomingList();
            displayMessage(getString(R.string.str_booking_cancel_Success));

        }, error -> {

            progressLoader.dismiss();
            NetworkResponse errorRes = error.networkResponse;
            if (errorRes != null && errorRes.data != null) {
                try {
                    JSONObject jsonObject = new JSONObject(new String(errorRes.data));
                    // Status handling matches getUpcomingList: the server message for 400, 405 and
                    // 500, then the 422 trimmed text, 503 server_down, and please_try_again for
                    // the rest.
                    if (errorRes.statusCode == 400 || errorRes.statusCode == 405 || errorRes.statusCode == 500) {
                        try {
                            displayMessage(jsonObject.optString("message"));
                        } catch (Exception e) {
                            displayMessage(getString(R.string.something_went_wrong));
                        }
                    } else if (errorRes.statusCode == 401) {
                        // Keeps the request id next to the tag so refreshTokenResponse can cancel
                        // the same trip after the token is renewed.
                        refreshAccessToken(new JSONObject().put("tag", "cancelRequest").put("request_id", requestId));
                    } else if (errorRes.statusCode == 422) {
                        String json = UserApplication.trimMessage(new String(errorRes.data));
                        if (!json.equals("") && json != null) {
                            displayMessage(json);
                        } else {
                            displayMessage(getString(R.string.please_try_again));
                        }
                    } else if (errorRes.statusCode == 503) {
                        displayMessage(getString(R.string.server_down));
                    } else {
                        displayMessage(getString(R.string.please_try_again));
                    }
                } catch (Exception e) {
                    displayMessage(getString(R.string.something_went_wrong));
                }
            } else if (error instanceof NoConnectionError) {
                displayMessage(getString(R.string.oops_connect_your_internet));
            } else if (error instanceof NetworkError) {
                displayMessage(getString(R.string.oops_connect_your_internet));
            } else if (error instanceof TimeoutError) {
                // A timeout posts the same cancel again, using the cancelReason held at that
                // moment.
                cancelRequest(requestId);
            }

        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Requested-With", "XMLHttpRequest");
                headers.put("Authorization", "" + SharedHelper.getKey(context, "token_type") + " " + SharedHelper.getKey(context, "access_token"));
                return headers;
            }
        };

        UserApplication.getInstance().addToRequestQueue(jsonObjectRequest);

    }

    /**
     * Parses the full timestamp in yyyy-MM-dd HH:mm:ss and returns the English short month name,
     * such as "Mar" for month 3.
     */
    private String getMonth(String date) throws ParseException {
        Date myDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(date);
        Calendar cl = Calendar.getInstance();
        cl.setTime(myDate);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM", Locale.ENGLISH);
        return sdf.format(cl.getTime());
    }

    /**
     * Returns the day of the month as two digits, so day 5 becomes "05".
     */
    private String getDate(String date) throws ParseException {
        Date myDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(date);
        Calendar cl = Calendar.getInstance();
        cl.setTime(myDate);
        SimpleDateFormat sdf = new SimpleDateFormat("dd", Locale.ENGLISH);
        return sdf.format(cl.getTime());
    }

    /**
     * Returns the four-digit year from the same timestamp format.
     */
    private String getYear(String date) throws ParseException {
        Date myDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(date);
        Calendar cl = Calendar.getInstance();
        cl.setTime(myDate);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.ENGLISH);
        return sdf.format(cl.getTime());
    }

    /**
     * Returns a 12-hour time with an English AM/PM marker. An hour of 14 and a minute of 30 give
     * "02:30 PM". Parsing and formatting both use the device's default time zone, so the clock
     * time is not shifted.
     */
    private String getTime(String date) throws ParseException {
        Date myDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(date);
        Calendar cl = Calendar.getInstance();
        cl.setTime(myDate);
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        return sdf.format(cl.getTime());
    }

}
