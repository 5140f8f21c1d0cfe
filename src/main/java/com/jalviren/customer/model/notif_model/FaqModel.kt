/*
 * Gson-mapped response with a message and a nullable list, read and replaced through getFaq and
 * setFaq.
 */
package com.jalviren.customer.model.notif_model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class FaqModel {

    /**
     * Filled from the JSON key "data"; the list and each entry may be null.
     */
    @SerializedName("data")
    @Expose
    private var faq: List<FAQ?>? = null

    @SerializedName("message")
    @Expose
    var message: String? = null

    fun getFaq(): List<FAQ?>? {
        return faq
    }

    fun setFaq(faq: List<FAQ?>?) {
        this.faq = faq
    }


}
