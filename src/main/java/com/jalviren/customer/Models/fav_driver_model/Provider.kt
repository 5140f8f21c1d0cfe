/*
 * Pairs user_id with provider_id and nests a ProviderDetails value under provider.
 */
package com.jalviren.customer.Models.fav_driver_model

data class Provider(
    val id: Int,
    val user_id: Int,
    val provider_id: Int,
    val provider: ProviderDetails
)
