/*
 * Callback reporting a provider's offer request and whether it was accepted.
 */
package com.jalviren.customer.Fragments.price_negot_module

import org.json.JSONObject

interface ProviderOfferClick {
    fun onOfferClick(reqObject: JSONObject, isAccept: Boolean)
}
