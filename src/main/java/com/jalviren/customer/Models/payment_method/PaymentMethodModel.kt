/*
 * One payment option for display: its id, label, image resource and a selection flag that can be
 * changed.
 */
package com.jalviren.customer.Models.payment_method

import com.jalviren.customer.PaytmGateway.PaymentMethodId

data class PaymentMethodModel(
    val id: PaymentMethodId,
    val label: String,
    val imageResId: Int,
    var isSelected: Boolean = false
)
