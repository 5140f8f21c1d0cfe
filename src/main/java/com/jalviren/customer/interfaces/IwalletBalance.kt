/*
 * Callback delivering the wallet balance as a string after a transfer succeeds.
 */
package com.jalviren.customer.interfaces

interface IwalletBalance {
    fun walletTransferSuccess(walletBalance:String)
 }
