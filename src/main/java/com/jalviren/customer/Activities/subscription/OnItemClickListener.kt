/*
 * Callbacks for choosing a subscription package and for toggling the cancel option's visibility.
 */
package com.jalviren.customer.Activities.subscription

import com.jalviren.customer.Models.subsc_model.SubscPackage

interface OnItemClickListener {
    fun onSubscItemClick(item: SubscPackage)
    fun updateCancelVisiblity(isCancelVisible:Boolean)
}
