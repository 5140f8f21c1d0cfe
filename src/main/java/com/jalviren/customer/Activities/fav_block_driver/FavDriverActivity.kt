/*
 * Configures the shared driver list screen for favorite drivers, with its own title, empty-state
 * text, image, item type and the favorite endpoint. Its state-change handler sends the chosen
 * provider id to that endpoint, so the 200 reply does not reload the list.
 */
package com.jalviren.customer.Activities.fav_block_driver

import com.jalviren.customer.Constants.Constants
import com.jalviren.customer.R

class FavDriverActivity : BaseBlockFavDriverActivity() {
    override fun getLayoutId() = R.layout.activity_fav_block_driver

    override fun getToolbarTitle() = getString(R.string.fav_driver)

    override fun getErrorMsg() = getString(R.string.no_fav_driver)

    override fun getErrorImg() = R.drawable.o_no_fav_driver

    override fun getItemType() = Constants.ITEM_TYPE_FAV_DRIVER

    override fun onDriverFavoriteStateChanged(providerId: String) {
        favDriverApiClient.makeApiCall(
            apiUrl = getApiUrl(),
            auth = getAuthToken(),
            provider_id = providerId,
            lang = getAppLang()
        )
    }

    override fun getApiUrl(): String =  "https://backend.example/api/user/favorite/"
}
