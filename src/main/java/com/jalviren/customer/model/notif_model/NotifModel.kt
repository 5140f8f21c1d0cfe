/*
 * Gson-mapped notification response; each field stays null when its JSON key is absent.
 */
package com.jalviren.customer.model.notif_model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class NotifModel {

    @SerializedName("status")
    @Expose
    var status: String? = null

    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("notifications")
    @Expose
    var notifications: List<Notification?>? = null


}
