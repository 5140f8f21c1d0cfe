/*
 * Sends one request to the block or favorite endpoint and routes the reply to a listener. Loading
 * is switched on before the request is queued, and every reply or failure first calls stopRefresh.
 * A 200 is handed on only for list requests. A 401 asks the listener to refresh its token, and any
 * other status or a network failure ends in noDataFound.
 */
package com.jalviren.customer.Activities.fav_block_driver

import com.jalviren.customer.API.RetrofitClientApi
import com.jalviren.customer.Models.fav_driver_model.ProviderResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FavBlockDriverApiClient(val favDriverListener: IBlockOrFavDriverApiClientListener) {

    /**
     * One call serves both listing and changing a driver: a non-empty provider_id and the
     * blockReason go along with the request. apiUrl defaults to the favorite endpoint and serves
     * both as the client base and as a request argument.
     */
    fun makeApiCall(blockReason: String = "",
                    apiUrl: String = "https://backend.example/api/user/favorite/",
                    auth: String = "",
                    provider_id: String = "",
                    lang: String?
    ) {
        favDriverListener.setLoading(true)

        RetrofitClientApi.getInstance(apiUrl).api
            .favDriver(auth, apiUrl, provider_id, blockReason, lang)
            .enqueue(
                object : Callback<ProviderResponse> {
                override fun onResponse(call: Call<ProviderResponse>, response: Response<ProviderResponse>) {
                    favDriverListener.stopRefresh()
                    when(response.code()) {
                        200 -> {
                            // Only list requests (no provider id) deliver data to the listener
                            if (provider_id.isEmpty()) {
                                favDriverListener.handleResponseData(response)
                            }

                        }
                        401 -> {
                            favDriverListener.refreshAccessToken()
                        }
                        else -> {
                            favDriverListener.noDataFound()
                        }
                    }
                }

                override fun onFailure(call: Call<ProviderResponse>, t: Throwable) {
                    favDriverListener.stopRefresh()
                    favDriverListener.noDataFound()
                }
            })
    }
}
