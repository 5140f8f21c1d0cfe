/*
 * Wraps a success flag, a non-null error string and the Provider list.
 */
package com.jalviren.customer.Models.fav_driver_model

data class ProviderResponse(
    val success: Boolean,
    val error: String,
    val providers: List<Provider>
)
