/*
 * Drives an offer-your-own-fare panel inside a given root view, where the user types a fare that
 * is checked against a stored minimum. The constructor shows the panel card and wires the
 * listeners once; tapping the offer label opens the entry area, and Done rounds the typed amount
 * and checks it. A fare at or above the rounded minimum is shown on the label and passed to the
 * listener; a lower one switches to a raise-to-minimum prompt. The three fare strings are shared
 * state read by the validation and prompt code.
 */
package com.jalviren.customer.Fragments.price_negot_module

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import com.jalviren.customer.Helper.SharedHelper
import com.jalviren.customer.R
import com.jalviren.customer.Utils.Utilities
import java.util.Locale

class PriceNegotModule {
    var context: Context? = null
    var rootView: View? = null
    var mSuggestFareListner: SuggestFareListner
    /**
     * Fare strings stay unformatted here and are rounded with the app locale only when compared or
     * displayed.
     */
    var avgFareValue = "0"
    var minOfferValue = "0"
    var maxOfferValue = "0"

    constructor(context: Context?, rootView: View?, mSuggestFareListner: SuggestFareListner, avgFareValue: String = "0", minOfferValue: String = "0", maxOfferValue: String = "0") {
        this.context = context
        this.rootView = rootView
        this.mSuggestFareListner = mSuggestFareListner
        this.avgFareValue = avgFareValue
        this.minOfferValue = minOfferValue
        this.maxOfferValue = maxOfferValue
        rootView?.findViewById<CardView>(R.id.lay_offer_fare)?.visibility = View.VISIBLE
        setClickListner()
    }

    /**
     * Only stores the values; texts already on screen change on the next setRecommendation or
     * showReccomFareLay call.
     */
    fun updateFareValues(avgFareValue: String, minOfferValue: String, maxOfferValue: String) {
        this.avgFareValue = avgFareValue
        this.minOfferValue = minOfferValue
        this.maxOfferValue = maxOfferValue
    }

    private fun setClickListner() {
        rootView?.let {
            it.findViewById<AppCompatTextView?>(R.id.offerFareTv)?.setOnClickListener { showSuggestFareLay() }
            it.findViewById<AppCompatButton>(R.id.doneFareBtn).setOnClickListener { setSuggestFareAmount() }
            it.findViewById<AppCompatButton>(R.id.closeBtn).setOnClickListener { hideSuggestFareLay() }
            // Done is shown once any text is typed and made invisible when the field is emptied,
            // so a blank amount cannot be submitted.
            it.findViewById<AppCompatEditText>(R.id.suggestAmountEt).addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                    if (charSequence.isNotEmpty()) {
                        it.findViewById<AppCompatButton>(R.id.doneFareBtn).visibility = View.VISIBLE
                    }
                }

                override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(editable: Editable) {
                    if (editable.isEmpty()) {
                        it.findViewById<AppCompatButton>(R.id.doneFareBtn).visibility = View.INVISIBLE
                    }
                }
            })
        }
    }

    private fun setSuggestFareAmount() {
        rootView?.let {
            // Rounding comes first, so the label and the listener get the same formatted value
            // that the check compares.
            val suggestFare = roundOffValue(it.findViewById<AppCompatEditText>(R.id.suggestAmountEt).text?.trim().toString())
            if (isFareAmtValid(suggestFare)) {
                it.findViewById<AppCompatTextView>(R.id.offerFareTv).text = getcurrency() + " " + suggestFare
                mSuggestFareListner.suggestFareDoneClick(suggestFare)
                hideSuggestFareLay()
            }
        }
    }

    /**
     * Comparison is numeric after commas become dots, e.g. minimum "50" and typed "40" gives 40 <
     * 50, so the prompt appears and the listener is not called.
     */
    private fun isFareAmtValid(suggestFare: String): Boolean {
        if (removeComma(suggestFare).toDouble() < removeComma(roundOffValue(minOfferValue)).toDouble()) {
            setRecommendation()
            return false
        } else {
            return true
        }
    }

    /**
     * Fills the field with the stored minimum, so pressing the relabelled button rounds it to the
     * same value as the minimum and passes the check.
     */
    private fun setRecommendation() {
        rootView?.let {
            it.findViewById<LinearLayout>(R.id.amountLay).visibility = View.GONE
            it.findViewById<LinearLayout>(R.id.recommFareLay).visibility = View.VISIBLE
            it.findViewById<AppCompatEditText>(R.id.suggestAmountEt).setText(minOfferValue)
            it.findViewById<AppCompatTextView>(R.id.avgFareTv).text = it.context.getString(R.string.avg_fare_offer_by_other) + " " + getcurrency() + roundOffValue(avgFareValue) + " "
            it.findViewById<AppCompatTextView>(R.id.recomRiseTv).text = it.context.getString(R.string.rcmd_fare) + " " + getcurrency() + roundOffValue(minOfferValue) + " "
            it.findViewById<AppCompatButton?>(R.id.doneFareBtn)?.text = it.context.getString(R.string.str_raise_to) + " " + getcurrency() + roundOffValue(minOfferValue) + " "
        }
    }

    /**
     * Restores the entry state: field "0", amount row visible, prompt hidden, button label reset;
     * isHide also hides the whole card.
     */
    fun resetLayout(isHide: Boolean = false) {
        rootView?.let {
            it.findViewById<AppCompatEditText>(R.id.suggestAmountEt).setText("0")
            it.findViewById<LinearLayout>(R.id.amountLay).visibility = View.VISIBLE
            it.findViewById<LinearLayout>(R.id.recommFareLay).visibility = View.GONE
            it.findViewById<AppCompatButton>(R.id.doneFareBtn).text = it.context.getString(R.string.done)
            if (isHide) {
                it.findViewById<CardView>(R.id.lay_offer_fare)?.visibility = View.GONE
            }
        }
    }

    fun showSuggestFareLay() {
        rootView?.let {
            // Looks the currency label up from the view tree's root, so it can sit outside
            // rootView.
            it.rootView.findViewById<AppCompatTextView>(R.id.CurrencyTv).text = getcurrency()
            it.findViewById<LinearLayout?>(R.id.lay_suggest_fare)?.visibility = View.VISIBLE
            it.findViewById<LinearLayout>(R.id.lay_services).visibility = View.GONE
        }
    }

    /**
     * Runs after each accepted fare and on close, so the next opening always starts from the reset
     * layout.
     */
    fun hideSuggestFareLay() {
        rootView?.let {
            it.findViewById<LinearLayout?>(R.id.lay_suggest_fare)?.visibility = View.GONE
            it.findViewById<LinearLayout>(R.id.lay_services).visibility = View.VISIBLE
            resetLayout()
        }
    }

    fun showReccomFareLay() {
        rootView?.let {
            it.findViewById<LinearLayout>(R.id.recommFareLay).visibility = View.VISIBLE
            it.findViewById<AppCompatButton>(R.id.doneFareBtn).text = it.context.getString(R.string.str_raise_to) + " " + getcurrency() + roundOffValue(minOfferValue) + " "
        }
    }

    fun getcurrency(): String {
        return SharedHelper.getKey(context, "currency")
    }

    fun displayMessage(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    fun getLocale(): Locale? {
        return Utilities.getAppLocale(context)
    }

    // Rounding mode is picked by the "round_value_ceiling_floor" switch
    fun roundOffValue(value: String): String {
        context?.let {
            val appLocale: Locale = Utilities.getAppLocale(it.applicationContext)
            if (isSwitchEnable("round_value_ceiling_floor")) {
                return Utilities.roundCelingFloor(appLocale, value) ?: "0"
            } else {
                return Utilities.formatAndRoundToNearestHalf(appLocale, value) ?: "0"
            }
        }
        return "0"
    }

    fun isSwitchEnable(key: String): Boolean {
        // The switch counts as on only when the stored value is "1", ignoring case.
        return SharedHelper.getKey(context, key).equals("1", ignoreCase = true)
    }

    fun removeComma(value: String?): String {
        return value?.replace(",", ".") ?: "0"
    }
}
