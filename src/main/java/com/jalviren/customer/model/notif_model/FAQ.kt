package com.jalviren.customer.model.notif_model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class FAQ {

    @SerializedName("question")
    @Expose
    var question: String? = null

    @SerializedName("answer")
    @Expose
    var answer: String? = null

    /**
     * Whether the answer is shown; kept on the item by FaqAdapter, not sent by the server.
     */
    var isOpen: Boolean = false
}
