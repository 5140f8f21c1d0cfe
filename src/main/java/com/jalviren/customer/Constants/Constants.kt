package com.jalviren.customer.Constants

/**
 * Row kinds of FavBlockDriverAdapter: favourite drivers or blocked drivers.
 */
object Constants {
    const val ITEM_TYPE_FAV_DRIVER = 1
    const val ITEM_TYPE_BLOCK_DRIVER = 2
}
