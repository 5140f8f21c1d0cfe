/*
 * Wraps a subscription reply: status, message, overall subscription and trial flags, and the
 * offered packages.
 */
package com.jalviren.customer.Models.subsc_model

data class SubscriptionResponse(
    val status: Int? = null,
    val message: String? = null,
    val is_sub: Boolean? = false,
    val is_trial: Boolean? = false,
    val trial_expires: String = "",
    val packages: List<SubscPackage>? = null
)
