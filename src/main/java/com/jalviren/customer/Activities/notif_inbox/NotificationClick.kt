/*
 * Callback from the notification list when the user deletes one entry.
 */
package com.jalviren.customer.Activities.notif_inbox

import com.jalviren.customer.model.notif_model.Notification

interface NotificationClick {
    fun onDelNotifClick(item:Notification?)
}
