/*
 * Holds one immutable service-type record of descriptive, pricing and status values, with
 * equality, hashing and copy generated by the data class.
 */
package com.jalviren.customer.Models.fav_driver_model

/**
 * Only zones and the last five properties accept null; zones and booking_fee_type are typed Any?,
 * so callers must check their runtime type before use.
 */
data class ServiceType(
    val id: Int,
    val type: String,
    val name: String,
    val zones: Any?,
    val provider_name: String,
    val image:String,
    val map_icon:String,
    val capacity: String,
    val booking_fee:Int,
    val fixed:String,
    val price:String,
    val weight:Int,
    val phourfrom:String,
    val phourto:String,
    val pextra:String,
    val minute:String,
    val distance: String,
    val calculator: String,
    val description: String,
    val locked_pricing:Int,
    val status: Int,
    val booking_fee_type: Any?,
    val booking_fee_amount: Int?,
    val commission_type: String?,
    val commission_percentage: String?,
    val tax_percentage: String?
)
