/*
 * Callback for handing a customer's chosen offer price as text.
 */
package com.jalviren.customer.Fragments.price_negot_module

interface SuggestFareListner {
    fun suggestFareDoneClick(mCustomerOfferPrice:String)
}
