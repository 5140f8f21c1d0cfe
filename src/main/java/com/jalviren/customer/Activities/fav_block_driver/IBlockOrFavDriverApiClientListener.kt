/*
 * Callbacks that FavBlockDriverApiClient reports to. Every one except refreshAccessToken has an
 * empty default, so implementers override only what they need.
 */
package com.jalviren.customer.Activities.fav_block_driver

import com.jalviren.customer.Models.fav_driver_model.ProviderResponse
import com.jalviren.customer.interfaces.IProgressLoader
import retrofit2.Response

interface IBlockOrFavDriverApiClientListener : IProgressLoader {
        fun handleResponseData(response: Response<ProviderResponse>) {}
        fun noDataFound() {}
        fun stopRefresh() {}
        fun refreshAccessToken()
        fun onDriverFavoriteStateChanged(providerId: String) {}
}
