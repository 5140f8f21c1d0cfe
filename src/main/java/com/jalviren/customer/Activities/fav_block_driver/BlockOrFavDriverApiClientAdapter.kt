/*
 * Gives empty setLoading and refreshAccessToken bodies, so a subclass implements only the listener
 * callbacks it uses.
 */
package com.jalviren.customer.Activities.fav_block_driver

abstract class BlockOrFavDriverApiClientAdapter : IBlockOrFavDriverApiClientListener {
    override fun setLoading(isLoading: Boolean) {
    }

    override fun refreshAccessToken() {
    }
}
