/*
 * Drives the fare-negotiation panel inside a given root view, which holds a list of driver offers
 * and a raise-fare box. A tap on an offer in the list comes back through onOfferClick and posts an
 * accept or decline request. The raise-fare box lets the customer step the offer up or down by a
 * fixed amount, never below an estimated minimum, and then posts the new amount. Both requests
 * handle errors the same way: a timeout resends the request, and a 401 stores a tagged copy of the
 * call and asks the base helper for a token refresh, after which refreshTokenResponse replays the
 * call by its tag. Messages appear in a Snackbar on the root view, or in a Toast when there is no
 * root view.
 */
package com.jalviren.customer.Fragments.price_negot_module

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonObjectRequest
import com.jalviren.customer.Fragments.price_negot_module.price_negot_adapter.ProviderOfferAdapter
import com.jalviren.customer.Helper.SharedHelper
import com.jalviren.customer.R
import com.jalviren.customer.UserApplication
import com.jalviren.customer.Utils.Utilities
import com.jalviren.customer._base.BaseApiHelper
import com.google.android.material.snackbar.Snackbar

import org.json.JSONObject

/**
 * Both constructor values are optional. Without a rootView, the view methods change nothing,
 * isRaiseOfferVisible reports false, and displayMessage falls back to a Toast.
 */
class ProviderOfferView(var context: Context? = null, var rootView: View?=null) : BaseApiHelper(),ProviderOfferClick {

    lateinit var adapter:ProviderOfferAdapter
    /**
     * This is the step size for both fare buttons, added or subtracted as a plain number, and it
     * is also printed in their labels after the currency text.
     */
    val incrementAmount =5
    /**
     * Runs at construction, so the offer list is wired only when rootView was passed to the
     * constructor.
     */
    init {
        setUpRv()
    }
    fun showRaiseFare(currentOffer:String,estMinOffer:String,request_id:String){

        var raiseOffer = currentOffer.toDouble()
        val estMin = estMinOffer.toDouble()
        rootView?.apply {
            val currentFareTv = findViewById<AppCompatEditText>(R.id.currentFareTv)
            val incFareBtn = findViewById<AppCompatButton>(R.id.incFareBtn)
            val decFareBtn = findViewById<AppCompatButton>(R.id.decFareBtn)
            val raiseFareBtn = findViewById<AppCompatButton>(R.id.raiseFareBtn)
            findViewById<RelativeLayout>(R.id.lay_raise_fare).visibility = View.VISIBLE
            //setting default fare
            val initialFare = roundOffValue(raiseOffer.toString())
            currentFareTv.setText(initialFare)
            //adjusting increment and decrement value based on currency
            incFareBtn.text = "+${getCurrency(this.context)}$incrementAmount"
            decFareBtn.text = "-${getCurrency(this.context)}$incrementAmount"

            //inc button click
            incFareBtn.setOnClickListener {
                // The decrement button may have been disabled by a clamp, so any increase turns it
                // back on.
                decFareBtn.isEnabled = true
                // There is no upper limit, so with a step of 5, an offer of 20 shows as 25, then
                // 30, and so on.
                raiseOffer += incrementAmount
                val finalFare = roundOffValue(raiseOffer.toString())
                currentFareTv.setText(finalFare)

            }

            //dec button click; never goes below the estimated minimum offer
            decFareBtn.setOnClickListener {
                raiseOffer -= incrementAmount
                // Example with estMin 12 and a step of 5: 20 drops to 15 and is shown. The next
                // tap gives 10, which is at or below 12, so the value is clamped to 12 and the
                // button is disabled until the next increase.
                if (raiseOffer<=estMin || raiseOffer<0){
                    raiseOffer = estMin
                    decFareBtn.isEnabled = false
                    val estFinalFare = roundOffValue(raiseOffer.toString())
                    currentFareTv.setText(estFinalFare)
                }else{
                    val finalFare = roundOffValue(raiseOffer.toString())
                    currentFareTv.setText(finalFare)
                }

            }
            //submit fare button click (raise offer  click)
            raiseFareBtn.setOnClickListener {
                // The amount sent is read from the field text, not from raiseOffer, so a value
                // typed in an editable field is what gets posted. Commas are turned into dots
                // before parsing.
                val currentOfferPrice = removeComma(currentFareTv.text.toString().trim())
                // An empty or non-positive amount shows the invalid-amount message, and no request
                // is sent.
                if (currentOfferPrice.isEmpty() || currentOfferPrice.toDouble() <= 0) {
                    displayMessage(this.context.getString(R.string.invalidamount))
                    return@setOnClickListener
                }
                val raiseOfferObj = JSONObject()
                raiseOfferObj.put("client_offer",currentOfferPrice.toDouble())
                raiseOfferObj.put("request_id",request_id)
                raiseFareApi(raiseOfferObj)
            }

            // Unless the stored "custom_amount_driver" key equals "1", ignoring case, the field
            // cannot take focus, so the fare changes only through the two buttons.
            if (!SharedHelper.getKey(this.context,"custom_amount_driver").equals("1",true)){
                currentFareTv.isFocusable = false
                currentFareTv.isFocusableInTouchMode = false
            }
        }
    }

    fun removeComma(value: String?): String {
        if (value != null) {
            val temp = value.replace(",", ".")
            if (temp != null) {
                return temp
            }
        }
        return "0"

    }

    fun hideRaiseFare(){
        rootView?.apply {
            findViewById<RelativeLayout>(R.id.lay_raise_fare).visibility = View.GONE
        }
    }

    /**
     * Returns false when there is no rootView to look in.
     */
    fun isRaiseOfferVisible():Boolean{
        rootView?.apply {
            return findViewById<RelativeLayout>(R.id.lay_raise_fare).visibility == View.VISIBLE
        }
        return false
    }

    /**
     * Builds the adapter with a null list and this object as its click listener, which is how
     * offer taps reach onOfferClick.
     */
    fun setUpRv() {

        rootView?.apply {
            //init adapter
            adapter = ProviderOfferAdapter(this.context,null,this@ProviderOfferView)
            //setup recycler
            val linearLayoutManager = LinearLayoutManager(this.context)
            val driverOfferRv = findViewById<RecyclerView>(R.id.driverOfferRv)
            driverOfferRv.layoutManager = linearLayoutManager
            driverOfferRv.itemAnimator = DefaultItemAnimator()
            driverOfferRv.adapter = adapter


        }
    }

    //provider offer click
    override fun onOfferClick(offerObj: JSONObject, isAccept: Boolean) {
        providerOfferApi(offerObj,isAccept)
    }

    //accept / decline driver offer api
    private fun providerOfferApi(offerObject:JSONObject,isOfferAccept:Boolean){
        // Copies the offer's "id" into "offer_id" on the same object that is posted as the body.
        // getString throws if "id" is absent.
        offerObject.put("offer_id",offerObject.getString("id"))
        // The accept flag picks the endpoint. The body is the same either way.
        val url = if (isOfferAccept) "https://rides.example/api/user/accept-offer" else "https://rides.example/api/user/decline-offer"
        val request: JsonObjectRequest = object : JsonObjectRequest(
            Method.POST,
            url,
            offerObject,
            Response.Listener { response ->

                Log.v("acceptProviderOffer ",response.toString())
                val msg = context?.getString(if (isOfferAccept) R.string.str_offer_accept else R.string.str_offer_decline)
                displayMessage(msg)
            },
            Response.ErrorListener { error ->

                if (error is NoConnectionError) {
                    displayMessage(context?.getString(R.string.oops_connect_your_internet))
                } else if (error is NetworkError) {
                    displayMessage(context?.getString(R.string.oops_connect_your_internet))
                } else if (error is TimeoutError) {
                    // A timeout resends the same offer object with the same flag.
                    providerOfferApi(offerObject,isOfferAccept)
                } else {
                    val networkResponse = error.networkResponse
                    if (networkResponse != null && networkResponse.data != null) {
                        // For this call, 400, 403, 405 and 500 show no message.
                        when (networkResponse.statusCode) {
                            400 -> {
                            }
                            401 -> {
                                context?.apply {
                                    // The offer and the flag are saved under the tag
                                    // "acceptProviderOffer", which refreshTokenResponse matches to
                                    // repeat this call.
                                    val refreshTokenData = JSONObject()
                                        .put("tag","acceptProviderOffer")
                                        .putOpt("offerObject",offerObject)
                                        .put("isOfferAccept",isOfferAccept)
                                    refreshAccessToken(this, refreshTokenData)
                                }
                            }
                            403, 405 -> {
                            }
                            500 -> {

                            }
                            503 -> displayMessage(context?.getString(R.string.server_down))
                            422 -> {

                                // The raw error body is passed to UserApplication.trimMessage. A
                                // blank result falls back to the generic retry message.
                                val errorMsg: String = UserApplication.trimMessage(String(error.networkResponse.data))
                                if (errorMsg.isNotBlank()) {
                                    displayMessage(errorMsg)
                                } else {
                                    displayMessage(context?.getString(R.string.please_try_again))
                                }
                            }
                            else -> displayMessage(context?.getString(R.string.please_try_again))
                        }
                    } else {
                        displayMessage(context?.getString(R.string.something_went_wrong))
                    }
                }


            }) {
            // The bearer token is read from SharedHelper whenever Volley asks for the headers.
            override fun getHeaders(): Map<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["X-Requested-With"] = "XMLHttpRequest"
                headers["Authorization"] = getAuthToken()
                return headers
            }
        }
        UserApplication.getInstance().addToRequestQueue(request)
    }


    // raise fare api
    private fun raiseFareApi(raiseOfferObj:JSONObject){
        val request: JsonObjectRequest = object : JsonObjectRequest(
            Method.POST,
            "https://rides.example/api/user/update-offer",
            raiseOfferObj,
            Response.Listener { response ->

                hideRaiseFare()
                displayMessage(response?.getString("message"))

            },
            Response.ErrorListener { error ->

                if (error is NoConnectionError) {
                    displayMessage(context?.getString(R.string.oops_connect_your_internet))
                } else if (error is NetworkError) {
                    displayMessage(context?.getString(R.string.oops_connect_your_internet))
                } else if (error is TimeoutError) {
                    // A timeout resends the same fare body.
                    raiseFareApi(raiseOfferObj)
                } else {
                    val networkResponse = error.networkResponse
                    if (networkResponse != null && networkResponse.data != null) {
                        when (networkResponse.statusCode) {
                            400,403, 405, 500 -> {
                                JSONObject.NULL
                                // A body that is not JSON, or has no message, shows the generic
                                // message.
                                val errorJson = runCatching { JSONObject(String(networkResponse.data)) }.getOrDefault(JSONObject())
                                // With null as the fallback, a missing "message" yields null, and
                                // the run block below then shows the generic message instead.
                                val errorMsg: String? = errorJson.optString("message", null)
                                errorMsg?.let {
                                    displayMessage(errorMsg)
                                } ?: kotlin.run {
                                    displayMessage(context?.getString(R.string.something_went_wrong))
                                }

                            }
                            401 -> {
                                // The fare body is saved under the tag "raiseFareApi", so the
                                // token refresh can replay the same update.
                                context?.apply {
                                    val refreshTokenData = JSONObject()
                                        .put("tag","raiseFareApi")
                                        .put("raiseOfferObj",raiseOfferObj)
                                    refreshAccessToken(this, refreshTokenData)
                                }
                            }
                            503 -> displayMessage(context?.getString(R.string.server_down))
                            422 -> {

                                val errorMsg: String = UserApplication.trimMessage(String(error.networkResponse.data))
                                if (errorMsg.isNotBlank()) {
                                    displayMessage(errorMsg)
                                } else {
                                    displayMessage(context?.getString(R.string.please_try_again))
                                }
                            }
                            else -> displayMessage(context?.getString(R.string.please_try_again))
                        }
                    } else {
                        displayMessage(context?.getString(R.string.something_went_wrong))
                    }
                }


            }) {
            override fun getHeaders(): Map<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["X-Requested-With"] = "XMLHttpRequest"
                headers["Authorization"] = getAuthToken()
                return headers
            }
        }
        UserApplication.getInstance().addToRequestQueue(request)
    }

    fun getAuthToken():String{
        return "Bearer ${SharedHelper.getKey(context,"access_token")}"
    }

    /**
     * Called after a token refresh with the object built in a 401 branch. It replays the matching
     * request from the saved data, and any other tag is ignored.
     */
    override fun refreshTokenResponse(tokenObj: JSONObject) {
        val tag = tokenObj.getString("tag")
        if (tag == "acceptProviderOffer"){
            val offerObject  = tokenObj.getJSONObject("offerObject")
            val isOfferAccept = tokenObj.getBoolean("isOfferAccept")
            providerOfferApi(offerObject,isOfferAccept)
        }else if (tag=="raiseFareApi"){
            val raiseOfferObj  = tokenObj.getJSONObject("raiseOfferObj")
            raiseFareApi(raiseOfferObj)
        }
    }

    /**
     * A null message is shown as empty text. The Snackbar is colored with colorPrimary from the
     * context.
     */
    override fun displayMessage(toastString: String?) {
        rootView?.apply {
            val snackBar = Snackbar.make(this, toastString ?: "", Snackbar.LENGTH_SHORT).setAction("Action", null).setTextColor(Color.WHITE)
            val snackBarView = snackBar.view
            snackBarView.setBackgroundColor(ContextCompat.getColor(this@ProviderOfferView.context!!, R.color.colorPrimary))
            snackBar.show()
        } ?: kotlin.run {
            Toast.makeText(context, toastString ?: "", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Formats the value using the app locale from Utilities. It returns "0" when there is no
     * context or no locale.
     */
    fun roundOffValue(value: String):String{
        val appLocale = context?.let { Utilities.getAppLocale(it.applicationContext) }
        return appLocale?.let { Utilities.formatAndRoundToNearestHalf(it,value) } ?: "0"
    }

}
