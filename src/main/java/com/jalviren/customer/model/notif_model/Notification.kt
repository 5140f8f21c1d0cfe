/*
 * Holds a notification read by Gson from JSON; id, title and message stay null when absent.
 */
package com.jalviren.customer.model.notif_model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Notification {

    @SerializedName("id")
    @Expose
    var id: Int? = null

    @SerializedName("title")
    @Expose
    var title: String? = null

    @SerializedName("message")
    @Expose
    var message: String? = null
}
