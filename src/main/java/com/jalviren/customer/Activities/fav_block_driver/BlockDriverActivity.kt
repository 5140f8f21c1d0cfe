/*
 * Configures the shared driver list screen for blocked drivers. It sets the title, the empty-state
 * text and image, the block item type, and the block endpoint used for both listing and state
 * changes.
 */
package com.jalviren.customer.Activities.fav_block_driver

import com.jalviren.customer.Constants.Constants
import com.jalviren.customer.R

class BlockDriverActivity : BaseBlockFavDriverActivity() {
    override fun getLayoutId() = R.layout.activity_fav_block_driver

    override fun getToolbarTitle() = getString(R.string.block_drivers)

    override fun getErrorMsg() = getString(R.string.no_block_driver_found)

    override fun getErrorImg() = R.drawable.o_block_driver

    override fun getItemType() = Constants.ITEM_TYPE_BLOCK_DRIVER
    override fun getApiUrl() = "https://backend.example/api/user/block/"
}
