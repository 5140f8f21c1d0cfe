/*
 * Shared base for API helpers that renews the stored access token through a Volley request and
 * offers small readers of preference switches and server flags. Subclasses supply displayMessage
 * for connection errors and refreshTokenResponse. refreshTokenResponse receives the same
 * JSONObject passed to refreshAccessToken, once the new token has been stored. Amount rounding
 * picks one of two Utilities routines according to a preference switch.
 */
package com.jalviren.customer._base

import android.app.Activity
import android.content.Context
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.jalviren.customer.Helper.SharedHelper
import com.jalviren.customer.R
import com.jalviren.customer.UserApplication
import com.jalviren.customer.Utils.Utilities
import org.json.JSONObject

abstract class BaseApiHelper {
    abstract fun displayMessage(toastString: String?)

    /**
     * tokenObj is never sent to the server; it is only carried through to refreshTokenResponse so
     * the caller can resume its pending work.
     */
    fun refreshAccessToken(context: Context, tokenObj: JSONObject) {
        val accessToken = SharedHelper.getKey(context, "access_token")
        val jsonObjectRequest = RefreshTokenRequest(accessToken, Response.Listener { response: JSONObject? ->
            SharedHelper.putKey(context, "access_token", response!!.optString("access_token"))
            // The token type is stored as Bearer whatever the reply contains.
            SharedHelper.putKey(context, "token_type", "Bearer")
            refreshTokenResponse(tokenObj)
        }, Response.ErrorListener { error: VolleyError ->

            if (error is NoConnectionError || error is NetworkError) {
                displayMessage(context.getString(R.string.oops_connect_your_internet))
            } else if (error is TimeoutError) {
                // Retry the refresh on timeout
                refreshAccessToken(context, tokenObj)
            } else if (error.networkResponse != null &&
                    (error.networkResponse.statusCode == 400 ||
                            error.networkResponse.statusCode == 500 ||
                            error.networkResponse.statusCode == 401)) {

                // A 400, 401 or 500 reply sends the user back to the start screen, and this cast
                // requires the context to be an Activity. Any other status code falls through with
                // no action and no callback.
                Utilities.GoToBeginActivity(context as Activity)

            }
        })
        UserApplication.getInstance().addToRequestQueue(jsonObjectRequest)
    }

    fun getCurrency(context: Context): String {
        return SharedHelper.getKey(context, "currency")
    }

    abstract fun refreshTokenResponse(tokenObj: JSONObject)
    fun isSwitchEnable(context: Context, key: String?): Boolean {
        // Only the value 1, in any case, turns a switch on; a null or missing value gives false.
        return getSharedPrefValue(context, key).equals("1", ignoreCase = true)
    }

    open fun getSharedPrefValue(context: Context, key: String?): String? {
        return SharedHelper.getKey(context, key)
    }

    /**
     * With a null context no rounding is done and the result is "0".
     */
    fun roundOffValue(context: Context?, value: String): String {

        var amount: String? = null

        if (context != null) {
            val locale = Utilities.getAppLocale(context.applicationContext)

            // When the switch is on, the ceiling or floor routine is used; otherwise the value is
            // rounded to the nearest half.
            if (isSwitchEnable(context, "round_value_ceiling_floor")) {
                amount = Utilities.roundCelingFloor(locale, value)
            } else {
                amount = Utilities.formatAndRoundToNearestHalf(locale, value)
            }
        }
        return amount ?: "0"
    }

    // A server flag is on when it is "1" or "true", in any case.
    fun isActive(value: String?): Boolean {
        return value.equals("1", ignoreCase = true) || value.equals("true", ignoreCase = true)
    }

    // Assistance jobs have no drop-off.
    fun isAssistanceJob(serviceType: String?): Boolean {
        return serviceType.equals("assistance", ignoreCase = true)
    }
}
