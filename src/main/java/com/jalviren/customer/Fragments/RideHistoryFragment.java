/*
 * Shows the signed-in user's past trips in a swipe-refreshable list with two chips, completed and
 * cancelled. Each chip tap or pull-to-refresh fetches a JSON array from the trips endpoint using
 * the stored token, and the response either fills the RecyclerView through the inner PostAdapter
 * or shows an error layout when it is empty. The isCancelJobSelected flag is shared by all of
 * these steps: listeners set it before a fetch, the response callback compares it with the flag
 * the request was made for, and the adapter reads it for badge colour, amount source and the extra
 * passed to the details screen. A 401 goes through refreshAccessToken, which comes back through
 * refreshTokenResponse with a tag and flag that repeat the fetch. The context field is set in
 * onAttach and cleared in onDetach, and the callbacks test it so they do no list or message work
 * after the fragment is detached.
 */
package com.jalviren.customer.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jalviren.customer.Activities.HistoryDetailsActivity;
import com.jalviren.customer.Helper.ConnectionHelper;
import com.jalviren.customer.Helper.SharedHelper;
import com.jalviren.customer.R;
import com.jalviren.customer.UserApplication;
import com.jalviren.customer.Utils.Utilities;
import com.google.android.material.chip.Chip;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RideHistoryFragment extends BaseFragment {
    private Locale locale;
    /**
     * True while the cancelled chip is chosen. It starts false, so the first load from
     * onActivityCreated shows completed trips.
     */
    private boolean isCancelJobSelected = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // rootView must exist before initializeViews, because every findViewById call there goes
        // through it.
        rootView = inflater.inflate(R.layout.fragment_ride_history, container, false);
        initializeViews();
        locale = Utilities.getAppLocale(context);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first fetch runs here, after the views exist, with false to match the initial flag
        // value.
        getHistoryList(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public String getToolbarTitle() {
        return null;
    }

    private ConnectionHelper helper;
    private boolean isInternet;
    private RelativeLayout errorLayout;
    private RecyclerView recyclerView;
    /**
     * Replaced by a new adapter on every non-empty response rather than updated in place.
     */
    private PostAdapter postAdapter;

    private void initializeViews() {
        recyclerView = rootView.findViewById(R.id.recyclerView);
        errorLayout = rootView.findViewById(R.id.errorLayout);
        // Kept hidden until a response comes back empty or unusable.
        errorLayout.setVisibility(View.GONE);
        helper = new ConnectionHelper(getActivity());
        isInternet = helper.isConnectingToInternet();
        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.lay_swipe);
        // A pull reads the cancel chip's checked state instead of trusting the flag, so the reload
        // matches the visibly checked chip. The swipe layout is then hidden while the shimmer
        // shows, and stopRefresh shows it again.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            Chip tabCancel = rootView.findViewById(R.id.tab_ride_cancel);
            isCancelJobSelected = tabCancel.isChecked();
            getHistoryList(isCancelJobSelected);
            setVisibility(R.id.lay_swipe, View.GONE);
        });

        Chip tabHistory = rootView.findViewById(R.id.tab_ride_complete);
        // The flag is set before the fetch, so the check in the response callback accepts this
        // tab's list and drops any still-pending list for the other tab.
        tabHistory.setOnClickListener(view -> {
            isCancelJobSelected = false;
            getHistoryList(false);
            setVisibility(R.id.lay_swipe, View.GONE);
        });
        Chip tabCancel = rootView.findViewById(R.id.tab_ride_cancel);
        tabCancel.setOnClickListener(view -> {
            isCancelJobSelected = true;
            getHistoryList(true);
            setVisibility(R.id.lay_swipe, View.GONE);
        });

    }

    /**
     * For example, if getPhoneLanguage returns en, the completed query is "?lang=en" and the
     * cancelled query is "?lang=en&status=CANCELLED". The shimmer is shown first and hidden only
     * by the response or error handlers.
     */
    private void getHistoryList(boolean isCancel) {
        showProgressLoader();
        String url = "?lang=" + getPhoneLanguage();
        if (isCancel) {
            url = "?lang=" + getPhoneLanguage() + "&status=CANCELLED";
        }

        // A list for the other tab, overtaken by a later tap, is dropped.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(
                "https://rides.example/api/user/trips" + url, response -> {
            // Trace: tap cancelled (request flag true), then tap completed (field becomes false)
            // before the first reply. The first reply then has true != false and is ignored, and
            // the loader stays up until the completed reply arrives.
            if (isCancel == isCancelJobSelected) {
                handleHistoryListResponse(response);
            }
        }, this::handleErrorResponse) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Requested-With", "XMLHttpRequest");
                // The header value is the stored token_type and access_token joined by one space,
                // read fresh each time the request is sent.
                headers.put("Authorization", SharedHelper.getKey(context, "token_type") + " " + SharedHelper.getKey(context, "access_token"));
                return headers;
            }
        };

        // The request goes on the app-wide Volley queue, and Volley delivers both callbacks on the
        // main thread.
        UserApplication.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    private void handleHistoryListResponse(JSONArray response) {
        hideProgressLoader();
        // A null context means the fragment has been detached. An empty array is handled the same
        // way: the error layout shows and the adapter is cleared, so rows from the previous tab do
        // not stay on screen.
        if (context != null && response != null && response.length() > 0) {
            postAdapter = new PostAdapter(response);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(postAdapter);
            errorLayout.setVisibility(View.GONE);
        } else {
            errorLayout.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(null);
        }
        // Runs in both branches so the refresh spinner and the hidden swipe layout are restored
        // after every accepted response.
        stopRefresh();
    }

    private void handleErrorResponse(VolleyError error) {
        String json;
        // The spinner and loader are reset before the context check, so their state is cleared
        // even when the rest of the handler returns early.
        stopRefresh();
        hideProgressLoader();
        // Once the screen is gone there is nothing to tell or retry.
        if (context == null) {
            return;
        }
        NetworkResponse response = error.networkResponse;
        // With a body, the bytes are parsed as JSON first. A non-JSON body makes the constructor
        // throw, and the catch below then shows something_went_wrong for every status code,
        // including 422 and 503.
        if (response != null && response.data != null) {
            try {
                JSONObject errorObj = new JSONObject(new String(response.data));
                switch (response.statusCode) {
                    case 400:
                    case 405:
                    case 500:
                        // Shows the server's message field if present, otherwise the generic
                        // string.
                        displayMessage(errorObj.optString("message", getString(R.string.something_went_wrong)));
                        break;
                    case 401:
                        JSONObject params = new JSONObject();
                        params.put("tag", "getHistoryList");
                        // refreshTokenResponse reads this tag and flag after the token is renewed,
                        // so the retry reloads the list of the checked chip.
                        params.put("isCancel", isCancelJobSelected);
                        refreshAccessToken(params);
                        break;
                    case 422:
                        // Only 422 uses the raw body through trimMessage. An empty result falls
                        // back to please_try_again.
                        json = UserApplication.trimMessage(new String(response.data));
                        if (!json.isEmpty()) {
                            displayMessage(json);
                        } else {
                            displayMessage(getString(R.string.please_try_again));
                        }
                        break;
                    case 503:
                        displayMessage(getString(R.string.server_down));
                        break;
                    default:
                        displayMessage(getString(R.string.please_try_again));
                }
            } catch (Exception e) {
                displayMessage(getString(R.string.something_went_wrong));
            }

        } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
            displayMessage(getString(R.string.oops_connect_your_internet));
        } else if (error instanceof TimeoutError) {
            // A timeout shows no message and sends the request again for the currently selected
            // tab.
            getHistoryList(isCancelJobSelected);
            Chip tabHistory = rootView.findViewById(R.id.tab_ride_complete);
            tabHistory.setCheckable(true);
        }
    }

    /**
     * The shimmer layout is the only loading indicator this fragment uses.
     */
    private void showProgressLoader() {
        setVisibility(R.id.lay_booking_history_shimmer, View.VISIBLE);
    }

    private void hideProgressLoader() {
        setVisibility(R.id.lay_booking_history_shimmer, View.GONE);
    }

    /**
     * Ends the pull-to-refresh spinner if it is running. In every case it makes the swipe layout
     * visible again, undoing the GONE set by the chip and refresh handlers.
     */
    private void stopRefresh() {
        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.lay_swipe);
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
            setVisibility(R.id.lay_swipe, View.VISIBLE);
        }
        setVisibility(R.id.lay_swipe, View.VISIBLE);
    }

    /**
     * Set on attach and set to null on detach, so the callbacks use it as the test for whether the
     * fragment is still attached.
     */
    private Context context;
    /**
     * Kept for the Glide calls in the adapter and not cleared on detach.
     */
    private Activity activity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }


    @Override
    public void refreshTokenResponse(JSONObject params) {
        try {
            String tag = params.getString("tag");
            boolean isCancel = params.getBoolean("isCancel");
            if (tag.equals("getHistoryList")) {
                getHistoryList(isCancel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds one row per trip object in the array given to the constructor. The click handler and
     * getItemCount read the same array reference.
     */
    private class PostAdapter extends RecyclerView.Adapter<PostAdapter.MyViewHolder> {

        private JSONArray jsonArray;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView tripDate, dh_source, dh_destination, trip_time;
            TextView tripAmount, car_name, booking_id, jobStatusTv;
            ImageView tripImg, driver_image;
            View lay_drop, view_drop;

            public MyViewHolder(View view) {
                super(view);
                jobStatusTv = view.findViewById(R.id.tv_job_status);
                tripDate = view.findViewById(R.id.tripDate);
                trip_time = view.findViewById(R.id.trip_time);
                tripAmount = view.findViewById(R.id.tripAmount);
                tripImg = view.findViewById(R.id.tripImg);
                driver_image = view.findViewById(R.id.driver_image);
                dh_source = view.findViewById(R.id.dh_source);
                dh_destination = view.findViewById(R.id.dh_destination);
                lay_drop = view.findViewById(R.id.lay_drop);
                view_drop = view.findViewById(R.id.tv_drop);
                booking_id = view.findViewById(R.id.booking_id);
                car_name = view.findViewById(R.id.car_name);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at click time, so the click maps to the item the
                        // row shows now, not when the holder was created.
                        JSONObject object = jsonArray.optJSONObject(getAdapterPosition());
                        // is_free is compared to "true" without regard to case, the same test
                        // onBindViewHolder uses to show the free label.
                        if (object.has("is_free") && object.optString("is_free").equalsIgnoreCase("true")) {
                            // Free trips open no details
                        } else {
                            Intent intent = new Intent(getActivity(), HistoryDetailsActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // The whole trip object is passed as a JSON string, together with the
                            // past_trips tag, the current tab flag and provider_id, which defaults
                            // to an empty string.
                            intent.putExtra("post_value", jsonArray.optJSONObject(getAdapterPosition()).toString());
                            intent.putExtra("tag", "past_trips");
                            intent.putExtra("isCancelJob", RideHistoryFragment.this.isCancelJobSelected);
                            intent.putExtra("provider_id", object.optString("provider_id",""));
                            startActivity(intent);
                        }

                    }
                });
            }
        }


        public PostAdapter(JSONArray jsonArray) {
            this.jsonArray = jsonArray;
        }

        public void append(JSONArray moreJsonArray) {
            try {
                for (int i = 0; i < moreJsonArray.length(); i++) {
                    jsonArray.put(moreJsonArray.get(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.booking_history_item, parent, false);

            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            try {
                // The status badge is set only when status is non-empty. The values cancelled,
                // scheduled and completed become localized strings, and any other value is shown
                // as received.
                JSONObject post = jsonArray.optJSONObject(position);
                String jobStatusName = post.optString("status");
                if (!jobStatusName.isEmpty()) {
                    if (jobStatusName.equalsIgnoreCase("cancelled"))
                        jobStatusName = getString(R.string.cancelled);
                    else if (jobStatusName.equalsIgnoreCase("scheduled"))
                        jobStatusName = getString(R.string.SCHEDULED);
                    else if (jobStatusName.equalsIgnoreCase("completed"))
                        jobStatusName = getString(R.string.COMPLETED);

                    holder.jobStatusTv.setText(jobStatusName);
                    holder.jobStatusTv.setVisibility(View.VISIBLE);
                    // The badge colour follows the selected tab, not the status text: red on the
                    // cancelled tab, green otherwise.
                    int customDrawbleResId = (isCancelJobSelected ? R.drawable.red_round_button : R.drawable.green_round_button);

                    holder.jobStatusTv.setBackground(ContextCompat.getDrawable(getActivity(), customDrawbleResId));
                }
                if (post != null) {
                    String imgUrl = post.optString("static_map");
                    // The size "320x130" is asked for as "1000x500", so the map loads at a larger
                    // size than the server sent.
                    imgUrl = imgUrl.replace("320x130", "1000x500");
                    Glide.with(activity).load(imgUrl)
                            .apply(new RequestOptions().placeholder(R.drawable.placeholder).error(R.drawable.placeholder))
                            .into(holder.tripImg);
                }


                JSONObject payment = post.optJSONObject("payment");


                // The amount is chosen in three cases: free trips show str_free; the cancelled tab
                // or a trip without a payment object uses the amount field; otherwise
                // payment.total is used.
                if (post.optString("is_free").equalsIgnoreCase("true")) {
                    holder.tripAmount.setText(getString(R.string.str_free));
                } else if (isCancelJobSelected || payment == null) {
                    // optDouble gives NaN for a missing key, so roundOffValue would receive "NaN".
                    // A present 12.5 arrives as "12.5" and is prefixed with the currency after
                    // rounding.
                    String totalAmount = String.valueOf(post.optDouble("amount"));
                    totalAmount = getCurrency() + roundOffValue(totalAmount);

                    if (isSwitchEnable("cancellation_deduction") || isSwitchEnable("booking_fee")) {
                        // When either switch is on, the cancel_amount string is shown as received,
                        // without rounding, and replaces the value computed above.
                        totalAmount = getCurrency() + post.optString("cancel_amount");
                        holder.tripAmount.setText(totalAmount);
                    } else {
                        holder.tripAmount.setText(totalAmount);
                    }
                } else {
                    String totalAmount = String.valueOf(payment.optDouble("total"));
                    totalAmount = getCurrency() + roundOffValue(totalAmount);
                    holder.tripAmount.setText(totalAmount);
                }
                holder.booking_id.setText(getString(R.string.booking_id) + " : " + post.optString("booking_id"));
                holder.dh_source.setText(post.optString("s_address"));
                holder.dh_destination.setText(post.optString("d_address"));
                // An assigned_at value in yyyy-MM-dd HH:mm:ss form gives a dd MMM yyyy date and a
                // 12-hour time; for example, 18:05:00 becomes 06:05 PM. An empty value leaves both
                // views unchanged.
                String date = post.optString("assigned_at");
                if (!date.isEmpty()) {
                    String formatted_date = getFormattedDate(date);
                    String formatted_time = getFormattedTime(date);
                    holder.tripDate.setText(formatted_date);
                    holder.trip_time.setText(formatted_time);
                }

                JSONObject service_type = post.optJSONObject("service_type");
                if (service_type != null) {
                    String serviceName = service_type.optString("name");
                    holder.car_name.setText(serviceName);
                    String url = service_type.optString("image");
                    Glide.with(activity).load(url)
                            .apply(new RequestOptions().placeholder(R.drawable.placeholder).error(R.drawable.placeholder).dontAnimate())
                            .into(holder.driver_image);

                    String type = service_type.optString("type");
                    // The drop-off address row and its view are hidden when isAssistanceJob
                    // accepts the service type, and shown for any other type.
                    if (isAssistanceJob(type)) {
                        holder.lay_drop.setVisibility(View.GONE);
                        holder.view_drop.setVisibility(View.GONE);
                    } else {
                        holder.lay_drop.setVisibility(View.VISIBLE);
                        holder.view_drop.setVisibility(View.VISIBLE);
                    }
                }
            } catch (ParseException e) {
                // getFormattedTime throws when assigned_at is not in yyyy-MM-dd HH:mm:ss form.
                // The row then keeps the views that come after the date as they were.
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // The count comes straight from the array length, so an empty array gives no rows.
            return jsonArray.length();
        }

    }

    private String getFormattedDate(String dateString) {
        // Returns "N/A" for null, blank or "[]" input. A parse failure returns "Invalid Date"
        // instead of throwing, unlike getFormattedTime.
        if (dateString == null || dateString.trim().isEmpty() || dateString.equals("[]")) {
            Log.e("getFormattedDate", "Invalid date input: " + dateString);
            return "N/A";
        }

        try {
            // Locale.ENGLISH keeps parsing and month names independent of the device locale.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
            return outputFormat.format(inputFormat.parse(dateString));
        } catch (ParseException e) {
            Log.e("getFormattedDate", "Error parsing date: " + dateString, e);
            return "Invalid Date";
        }
    }


    /**
     * Uses the same input pattern as getFormattedDate but passes ParseException on to
     * onBindViewHolder.
     */
    private String getFormattedTime(String input) throws ParseException {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH); // 12-hour format

        Date date = inputFormat.parse(input);
        return outputFormat.format(date);
    }
}
