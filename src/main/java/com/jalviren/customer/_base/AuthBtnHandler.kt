/*
 * Switches one shared input field on the activity's layout between phone entry and email entry,
 * driven by two chips. setChipListner must be called once to wire the chips. After that, each tap
 * clears the field and swaps its hint, its allowed characters and the visibility of the country
 * code picker. getAuthType reads only the phone chip's checked state, so any other state,
 * including neither chip checked, counts as email.
 */
package com.jalviren.customer._base

import android.app.Activity
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import com.jalviren.customer.R
import com.google.android.material.chip.Chip
import com.hbb20.CountryCodePicker

class AuthBtnHandler(val activity: Activity) {

    fun setChipListner() {
        activity.findViewById<Chip>(R.id.chip_phone).setOnClickListener { setEditText("phone") }
        activity.findViewById<Chip>(R.id.chip_email).setOnClickListener { setEditText("email") }
    }

    fun getAuthType(): String {
        return if (activity.findViewById<Chip>(R.id.chip_phone).isChecked) {
            "phone"
        } else {
            "email"
        }
    }

    /**
     * A type other than the two known strings leaves the layout unchanged.
     */
    private fun setEditText(type: String) {
        if (type == "phone") {
            setPhone()
        } else if (type == "email") {
            setEmail()
        }
    }

    private fun setPhone() {
        // Shows the country code picker and separator, which email mode removes with GONE.
        activity.findViewById<CountryCodePicker>(R.id.mcpp).visibility = View.VISIBLE
        activity.findViewById<View>(R.id.lay_sep).visibility = View.VISIBLE
        activity.findViewById<AppCompatEditText>(R.id.et_user_phone).inputType = InputType.TYPE_CLASS_PHONE
        // The text is cleared on every switch, so an entry typed in one mode does not carry into
        // the other.
        activity.findViewById<AppCompatEditText>(R.id.et_user_phone).setText("")
        activity.findViewById<AppCompatEditText>(R.id.et_user_phone).hint = activity.getString(R.string.phone_number)
        // The accepted characters come from a string resource and are enforced by this listener,
        // not by the input type set above.
        activity.findViewById<AppCompatEditText>(R.id.et_user_phone).keyListener = DigitsKeyListener.getInstance(activity.getString(R.string.input_digits))
    }

    private fun setEmail() {
        // GONE rather than INVISIBLE frees the space these views took in the layout.
        activity.findViewById<CountryCodePicker>(R.id.mcpp).visibility = View.GONE
        activity.findViewById<View>(R.id.lay_sep).visibility = View.GONE
        activity.findViewById<AppCompatEditText>(R.id.et_user_phone).setText("")
        activity.findViewById<AppCompatEditText>(R.id.et_user_phone).hint = activity.getString(R.string.email)
        activity.findViewById<AppCompatEditText>(R.id.et_user_phone).keyListener = DigitsKeyListener.getInstance(activity.getString(R.string.input_char))
        // The key listener sets the number class, so the email input type is set after it, raw,
        // which keeps that listener.
        activity.findViewById<AppCompatEditText>(R.id.et_user_phone).setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
    }
}
