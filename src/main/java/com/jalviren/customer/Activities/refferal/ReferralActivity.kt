/*
 * Shows the user's referral code and referral counts and lets the user share the code. onCreate
 * calls getProfile, which fetches the user's details with Ion and shows progressLoader until the
 * callback runs. On success it writes three JSON fields into the TextViews. The share button reads
 * the code back from tv_ref_code, so sharing before the request fills it sends whatever that view
 * already holds. A 401 response passes a tagged JSONObject to refreshAccessToken, and
 * refreshTokenResponse uses that tag to call getProfile again.
 */
package com.jalviren.customer.Activities.refferal

import android.accounts.NetworkErrorException
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import com.jalviren.customer.R
import com.jalviren.customer._base.BaseActivity
import com.koushikdutta.ion.Ion
import com.koushikdutta.ion.Response
import java.util.concurrent.TimeoutException
import org.json.JSONException
import org.json.JSONObject

class ReferralActivity : BaseActivity() {
    override fun getToolbarTitle(): String = getString(R.string.referral)

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_refferal)
        super.onCreate(savedInstanceState)
        getProfile()
        findViewById<AppCompatButton>(R.id.btn_share_ref_code).setOnClickListener { shareRefCode() }
    }

    private fun shareRefCode() {
        val app_name: String = this.getString(R.string.app_name)
        val refCode = findViewById<TextView>(R.id.tv_ref_code).text.toString()
        // The message is the offer text and app name, a blank line, then the code, a space and
        // ref_code_msg.
        val msg =
            getString(R.string.str_chk_offer) + app_name + "\n\n$refCode " + getString(R.string.ref_code_msg)
        val share = Intent(Intent.ACTION_SEND)
        share.putExtra(Intent.EXTRA_TEXT, msg)
        share.type = "text/plain"
        // If starting the chooser throws, a toast shows app_not_found instead of the activity
        // crashing.
        try {
            startActivity(Intent.createChooser(share, getString(R.string.str_tel_friend_using)))
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(
                this@ReferralActivity,
                getString(R.string.app_not_found),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    public override fun getProfile() {
        // The loader is dismissed first thing in the callback, on both the success and the failure
        // paths.
        progressLoader.show()
        val profileUrl: String = "https://app.example/api/user/details?lang=" + appLang
        Ion.with(this)
            .load(profileUrl)
            .addHeader("X-Requested-With", "XMLHttpRequest")
            .addHeader("Authorization", authToken)
            .asString()
            .withResponse()
            .setCallback { e: Exception?, response: Response<String?>? ->
                progressLoader.dismiss()
                // Only a timeout (which shows a message) and NetworkErrorException (which repeats
                // the whole request) are handled; any other exception just ends with the loader
                // gone.
                if (e != null) {
                    if (e is TimeoutException) {
                        displayMessage(this.resources.getString(R.string.please_try_again))
                    }
                    if (e is NetworkErrorException) {
                        getProfile()
                    }
                } else if (response != null) {
                    // Status codes other than 200 and 401 change nothing on screen.
                    if (response.headers.code() == 200) {
                        try {
                            val responseResult = response.result
                            if (responseResult != null) {
                                val jResponse = JSONObject(responseResult)
                                findViewById<TextView>(R.id.tv_pass_count).text =
                                    jResponse.optString("user_referral_count")
                                findViewById<TextView>(R.id.tv_driver_count).text =
                                    jResponse.optString("provider_referral_count")
                                findViewById<TextView>(R.id.tv_ref_code).text =
                                    jResponse.optString("referral_code")
                            }
                        } catch (ex: JSONException) {
                            ex.printStackTrace()
                        }
                    } else if (response.headers.code() == 401) {
                        // Token expired: refresh it, the tag makes refreshTokenResponse retry this call
                        try {
                            val tokenObj = JSONObject().put("tag", "getProfile")
                            this.refreshAccessToken(tokenObj)
                        } catch (ex: JSONException) {
                            ex.printStackTrace()
                        }
                    }
                }
            }
    }


    /**
     * This receives the same object that was given to refreshAccessToken, and the tag picks the
     * request to repeat. An unknown tag does nothing, and a missing tag throws inside the try and
     * is ignored.
     */
    override fun refreshTokenResponse(tokenObj: JSONObject) {
        try {
            when (tokenObj.getString("tag")) {
                "getProfile" -> getProfile()
            }
        } catch (_: Exception) {
        }
    }
}
