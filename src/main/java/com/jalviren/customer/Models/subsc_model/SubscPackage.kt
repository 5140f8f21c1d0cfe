/*
 * One subscription package with nullable details and subscription and trial flags that can be
 * changed.
 */
package com.jalviren.customer.Models.subsc_model

data class SubscPackage(
    val id: Int? = null,
    val pkg_id: String? = null,
    var is_sub: Boolean = false,
    var is_trial: Boolean = false,
    val title: String? = null,
    val amount: String? = null,
    val rides_count: String? = null,
    val rides_left: String? = "-",
    val remaining_days: Int? = null,
    val trial_expires: Int? = null
)
