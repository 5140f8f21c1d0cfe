/*
 * Lists the user's saved payment cards and lets them delete one, make one the default, add one, or
 * pick cash and return to the caller. getCardList fetches a JSON array, turns each element into a
 * CardDetails with Gson and hands the list to NewPaymentListAdapter, whose clicks come back
 * through itemClick. itemClick stores the tapped card in cardObject, which deleteCard and
 * setDefaultCard read for the card_id they post. Each of the three requests turns the shimmer on,
 * repeats itself on a timeout, and on a 401 hands refreshAccessToken a tag naming itself, which
 * refreshTokenResponse uses to call it again.
 */
package com.jalviren.customer.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalviren.customer.Constants.NewPaymentListAdapter;
import com.jalviren.customer.Helper.ConnectionHelper;
import com.jalviren.customer.Helper.SharedHelper;
import com.jalviren.customer.Models.CardDetails;
import com.jalviren.customer.Models.CardInfo;
import com.jalviren.customer.R;
import com.jalviren.customer.UserApplication;
import com.jalviren.customer.Utils.Utilities;
import com.jalviren.customer._base.BaseActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's click interface, so row and icon taps arrive in itemClick together with
 * the clicked view's id.
 */
public class ManageCardActivity extends BaseActivity implements NewPaymentListAdapter.ClickListenerInterface {
    TextView addCard;
    ListView payment_list_view;
    NewPaymentListAdapter paymentAdapter;
    Context context;
    TextView empty_text;
    Activity activity;
    Boolean isInternet;
    ConnectionHelper helper;

    LinearLayout cashLayout;

    /**
     * Request code for AddCardActivity; onActivityResult reloads the list only for a result that
     * comes back under this code.
     */
    private final int ADD_CARD_CODE = 435;

    /**
     * Rebuilt from scratch on each non-empty list load and handed to a new adapter; stays null
     * until the first such load.
     */
    private ArrayList<CardDetails> cardArrayList;

    /**
     * Raw card objects from the last non-empty response, kept before the Gson conversion.
     */
    ArrayList<JSONObject> listItems;
    /**
     * The card last tapped in the list, as JSON built from the adapter item. deleteCard and
     * setDefaultCard read its card_id, so itemClick must run before either. It starts empty and is
     * reset after a successful delete.
     */
    JSONObject cardObject = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_manage_card);
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
        findViewByIdAndInitialize();
        // findViewByIdAndInitialize must run first, because the callbacks of getCardList write to
        // payment_list_view.
        getCardList();

        addCard.setOnClickListener(v -> GoToAddCard());

        // Choosing cash ends this screen with RESULT_OK and a CardInfo whose last-four field holds
        // "CASH", sent back under the "card_info" extra.
        cashLayout.setOnClickListener(view -> {
            CardInfo cardInfo = new CardInfo();
            cardInfo.setLastFour("CASH");

            Intent cashIntent = new Intent();
            cashIntent.putExtra("card_info",cardInfo);
            setResult(RESULT_OK,cashIntent);
            finish();

        });

        payment_list_view.setOnItemClickListener((adapterView, view, pos, l) -> {
            
        });

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.lay_swipe);
        // A pull hides the swipe layout while getCardList reloads; stopRefresh, which both of its
        // callbacks call, shows the layout again and ends the spinner.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            getCardList();
            viewHideShow(R.id.lay_swipe, false);
        });
    }

    /**
     * Shows the swipe layout again and clears its spinner only if it is still refreshing; the null
     * check covers a layout without lay_swipe.
     */
    private void stopRefresh() {
        viewHideShow(R.id.lay_swipe, true);
        if (null != findViewById(R.id.lay_swipe) && ((SwipeRefreshLayout) findViewById(R.id.lay_swipe)).isRefreshing())
            ((SwipeRefreshLayout) findViewById(R.id.lay_swipe)).setRefreshing(false);
    }


    /**
     * Asks for confirmation before deleting the card in cardObject. Only Yes calls deleteCard, and
     * the dialog ignores the back key and outside taps, so No is the only other way out.
     */
    private void DeleteCardDailog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getString(R.string.are_you_sure))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), (dialog, id) -> {
                    deleteCard();
                })
                .setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.dismiss());
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Posts the stored card's id to the delete endpoint and reloads the list on success. On error
     * the status code picks the message, a 401 goes through token refresh with the tag deleteCard,
     * and a timeout with no response sends the same request again.
     */
    public void deleteCard() {
        setLoading(R.id.lay_manage_card_shimmer, true);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("card_id", cardObject.optString("card_id"));
            // Volley sends a POST; the _method field carries DELETE in the JSON body.
            jsonObject.put("_method", "DELETE");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = "https://rideapp.example/api/user/card/destory" + "?lang=" + getAppLang();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, response -> {
            Utilities.print("SendRequestResponse", response.toString());
            setLoading(R.id.lay_manage_card_shimmer, false);
            getCardList();
            // Reset after a successful delete: the deleted card is no longer held.
            cardObject = new JSONObject();
        }, error -> {
            setLoading(R.id.lay_manage_card_shimmer, false);
            NetworkResponse errorRes = error.networkResponse;
            String errorStr = "";
            // Only a response with a body can be parsed for a server message; without one, the
            // Volley error type decides what happens.
            if (errorRes != null && errorRes.data != null) {
                try {
                    JSONObject errorObj = new JSONObject(new String(errorRes.data));
                    // getString throws when "message" is absent, so the catch falls back to the
                    // "error" field.
                    if (errorRes.statusCode == 400 || errorRes.statusCode == 405 || errorRes.statusCode == 500) {

                        try {
                            displayMessage(errorObj.getString("message"));
                        } catch (Exception e) {
                            displayMessage(errorObj.optString("error"));
                        }


                        Utilities.print("MyTest", "" + errorObj.toString());
                    } else if (errorRes.statusCode == 401) {
                        // The tag names this method, so refreshTokenResponse can call it again
                        // once the token is renewed.
                        refreshAccessToken(new JSONObject().put("tag", "deleteCard"));
                    } else if (errorRes.statusCode == 422) {

                        // Whatever trimMessage extracts from the body is shown, unless it is
                        // empty; then a generic retry prompt is shown.
                        errorStr = UserApplication.trimMessage(new String(errorRes.data));
                        if (!errorStr.equals("") && errorStr != null) {
                            displayMessage(errorStr);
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
            } else {
                // With no response at all, a connection or network failure asks the user to
                // connect, a timeout repeats the request, and any other error type shows nothing.
                if (error instanceof NoConnectionError) {
                    displayMessage(getString(R.string.oops_connect_your_internet));
                } else if (error instanceof NetworkError) {
                    displayMessage(getString(R.string.oops_connect_your_internet));
                } else if (error instanceof TimeoutError) {
                    deleteCard();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Requested-With", "XMLHttpRequest");
                // The header joins the stored token type and access token with one space, e.g.
                // type Bearer and token abc give "Bearer abc".
                headers.put("Authorization", SharedHelper.getKey(context, "token_type") + " " + SharedHelper.getKey(context, "access_token"));
                return headers;
            }
        };

        UserApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Loads the user's cards with a GET and rebuilds the list. A null or empty array shows the
     * no-card layout; otherwise each element becomes a CardDetails. Both outcomes end loading and
     * stop the pull refresh, and errors follow the same status handling as deleteCard, with the
     * tag getCardList.
     */
    public void getCardList() {
        setLoading(R.id.lay_manage_card_shimmer, true);
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest("https://rideapp.example/api/user/card", response -> {
            Utilities.print("GetPaymentList", response.toString());

            // An empty array takes the else branch, so the no-card layout appears instead of an
            // empty list.
            if (null != response && response.length() > 0) {
                listItems = getArrayListFromJSONArray(response);

                // listItems can still be empty here, because getArrayListFromJSONArray stops at
                // the first element that is not an object; for example, [5] gives an empty list.
                if(listItems.isEmpty()) {
                    payment_list_view.setVisibility(View.GONE);
                }
                else {
                    payment_list_view.setVisibility(View.VISIBLE);
                }

                cardArrayList = new ArrayList<>();
                Iterator<JSONObject> itemIterator = listItems.iterator();

                while (itemIterator.hasNext()) {
                    JSONObject jsonObject = itemIterator.next();

                    Gson gson = new Gson();
                    // Gson maps each object onto CardDetails by its JSON field names.
                    CardDetails cardDetails = gson.fromJson(jsonObject.toString(), CardDetails.class);
                    cardDetails.setSelected("false");
                    cardDetails.setSelected("true");

                    cardArrayList.add(cardDetails);
                }
                Log.e("", "onResponse: "+cardArrayList.toString() );

                // A new adapter is built on every load, with this activity as its click listener.
                paymentAdapter = new NewPaymentListAdapter(context, cardArrayList, activity,this);
                payment_list_view.setAdapter(paymentAdapter);
                findViewById(R.id.lay_no_card).setVisibility(View.GONE);
            }
            else {
                payment_list_view.setVisibility(View.GONE);
                findViewById(R.id.lay_no_card).setVisibility(View.VISIBLE);
            }
            // Loading ends on both paths, after the list or the empty view has been set.
            setLoading(R.id.lay_manage_card_shimmer, false);
            stopRefresh();
        }, error -> {
            setLoading(R.id.lay_manage_card_shimmer, false);
            stopRefresh();
            NetworkResponse errorRes = error.networkResponse;
            String errorStr = "";
            if (errorRes != null && errorRes.data != null) {
                try {
                    JSONObject errorObj = new JSONObject(new String(errorRes.data));
                    if (errorRes.statusCode == 400 || errorRes.statusCode == 405 || errorRes.statusCode == 500) {

                        try {
                            displayMessage(errorObj.optString("message"));
                        } catch (Exception e) {
                            displayMessage(getString(R.string.something_went_wrong));
                        }

                    } else if (errorRes.statusCode == 401) {
                        refreshAccessToken(new JSONObject().put("tag", "getCardList"));
                    } else if (errorRes.statusCode == 422) {

                        errorStr = UserApplication.trimMessage(new String(errorRes.data));
                        if (!errorStr.equals("") && errorStr != null) {
                            displayMessage(errorStr);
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
            } else {
                if (error instanceof NoConnectionError) {
                    displayMessage(getString(R.string.oops_connect_your_internet));
                } else if (error instanceof NetworkError) {
                    displayMessage(getString(R.string.oops_connect_your_internet));
                } else if (error instanceof TimeoutError) {
                    getCardList();
                }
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

        UserApplication.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Copies a JSONArray into a list of its objects. A null array gives an empty list. If an
     * element is not a JSON object, the exception is caught and the objects read before it are
     * returned, so [{a},{b},7,{c}] yields two entries.
     */
    private ArrayList<JSONObject> getArrayListFromJSONArray(JSONArray jsonArray) {
        ArrayList<JSONObject> aList = new ArrayList<JSONObject>();
        try {
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    aList.add(jsonArray.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return aList;
    }


    /**
     * Binds the views the rest of the class uses and records the connection state once; it must
     * run before any listener or callback touches these fields.
     */
    public void findViewByIdAndInitialize() {

        addCard = findViewById(R.id.addCard);
        payment_list_view = findViewById(R.id.payment_list_view);
        empty_text = findViewById(R.id.empty_text);
        helper = new ConnectionHelper(context);
        isInternet = helper.isConnectingToInternet();
        cashLayout = findViewById(R.id.cash_layout);
    }

    /**
     * Opens AddCardActivity for a result under ADD_CARD_CODE; onActivityResult handles the reply.
     */
    public void GoToAddCard() {
        Intent intent = new Intent(activity, AddCardActivity.class);
        startActivityForResult(intent, ADD_CARD_CODE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the add-card screen whose "isAdded" extra is true triggers
        // a reload; a missing extra counts as false.
        if (requestCode == ADD_CARD_CODE && resultCode == Activity.RESULT_OK) {
            boolean isAdded = data.getBooleanExtra("isAdded", false);
            if (isAdded) {
                getCardList();
            }
        }
    }

    /**
     * The adapter calls this with the clicked view's id and the row position. Gson serialises the
     * row's item and the result is parsed back into cardObject, so cardObject carries the item's
     * Gson field names, which isDefaultCard and both requests read.
     */
    @Override
    public void itemClick(int id, int position) {
        Gson gson = new Gson();
        String json = gson.toJson(paymentAdapter.getItem(position));

        try {
            cardObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The tapped card's own state.
        boolean isDefault = isDefaultCard(cardObject);

        Utilities.print("MyTest", ""+paymentAdapter.getItem(position));


        // The delete icon opens the confirmation dialog. Any other view id sets the card as
        // default, unless it is the default already.
        if(R.id.img_del == id) {
            DeleteCardDailog();
        }
        else {
            if(!isDefault) {
                setDefaultCard();
            }
        }
    }

    /**
     * Reads the default flag from a card's JSON; a null card or one without is_default counts as
     * not default.
     */
    private boolean isDefaultCard(JSONObject cardObject) {
        if (cardObject == null) {
            Utilities.print("MyTest", "Card object is null");
            return false;
        }

        if (!cardObject.has("is_default")) {
            Utilities.print("MyTest", "is_default key is missing");
            return false;
        }

        // The flag counts only when its trimmed text is exactly "1": a value of 1 or " 1 " gives
        // true, while 0 or true give false.
        return "1".equals(cardObject.optString("is_default","0").trim());
    }

    /**
     * Posts the stored card's id to the set-default endpoint and reloads the list on success, so
     * the new default shows. Errors are handled as in deleteCard, with the tag setDefaultCard for
     * a token refresh and a repeat on timeout.
     */
    private void setDefaultCard() {
        setLoading(R.id.lay_manage_card_shimmer, true);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("card_id", cardObject.optString("card_id"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = "https://rideapp.example/api/user/card/set-default" + "?lang=" + getAppLang();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, response -> {
            Utilities.print("SendRequestResponse", response.toString());
            setLoading(R.id.lay_manage_card_shimmer, false);
            getCardList();
        }, error -> {
            setLoading(R.id.lay_manage_card_shimmer, false);
            NetworkResponse errorRes = error.networkResponse;
            String errorStr = "";
            if (errorRes != null && errorRes.data != null) {
                try {
                    JSONObject errorObj = new JSONObject(new String(errorRes.data));
                    if (errorRes.statusCode == 400 || errorRes.statusCode == 405 || errorRes.statusCode == 500) {

                        try {
                            // As in deleteCard, a missing "message" falls back to the "error"
                            // field.
                            displayMessage(errorObj.getString("message"));
                        } catch (Exception e) {
                            displayMessage(errorObj.optString("error"));
                        }


                        Utilities.print("MyTest", "" + errorObj.toString());
                    } else if (errorRes.statusCode == 401) {
                        refreshAccessToken(new JSONObject().put("tag", "setDefaultCard"));
                    } else if (errorRes.statusCode == 422) {

                        errorStr = UserApplication.trimMessage(new String(errorRes.data));
                        if (!errorStr.equals("") && errorStr != null) {
                            displayMessage(errorStr);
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
            } else {
                if (error instanceof NoConnectionError) {
                    displayMessage(getString(R.string.oops_connect_your_internet));
                } else if (error instanceof NetworkError) {
                    displayMessage(getString(R.string.oops_connect_your_internet));
                } else if (error instanceof TimeoutError) {
                    setDefaultCard();
                }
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

        UserApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }


    @Override
    public void refreshTokenResponse(JSONObject result) {
        try {
            // Retry the request that failed with 401
            switch (result.getString("tag")) {
                case "deleteCard":
                    deleteCard();
                    break;
                case "getCardList":
                    getCardList();
                    break;
                case "setDefaultCard":
                    setDefaultCard();
                    break;
            }
        } catch (Exception e) {

        }
    }

    @Override
    public String getToolbarTitle() {
        return getString(R.string.manage_cards);
    }

    @Override
    public void setLoading(int layoutResId, boolean isLoading) {
        super.setLoading(layoutResId, isLoading);
        if (isLoading) {
            setVisibility(R.id.lay_swipe, View.GONE);
        } else {
            setVisibility(R.id.lay_swipe, View.VISIBLE);
            setVisibility(R.id.lay_manage_card_shimmer, View.GONE);
        }
    }
}
