/*
 * Immutable record tying provider_id and service_type_id to a number, model and weight limit, with
 * a nested ServiceType.
 */
package com.jalviren.customer.Models.fav_driver_model

data class Service(
    val id: Int,
    val provider_id: Int,
    val service_type_id: Int,
    val status: String,
    val service_number: String,
    val service_model: String,
    val service_weight_allowed_kg: Int,
    val is_approved: Int,
    val service_type: ServiceType
)
