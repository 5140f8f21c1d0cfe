/*
 * Immutable value of a provider's name, rating and status fields; only avatar and block_reason may
 * be null.
 */
package com.jalviren.customer.Models.fav_driver_model

data class ProviderDetails(
    val id: Int,
    val first_name: String,
    val last_name: String,
    val gender: String,
    val avatar: String?,
    val rating: String,
    val status: String,
    val login_by: String,
    val service_status: String,
    val enabled_services: String,
    val disabled_names: String,
    val block_reason: String?
)
