/*
 * Callback receiving a message string when a mobile money transfer succeeds.
 */
package com.jalviren.customer.interfaces

interface IMobileMoneyPayment {
    fun mobileMoneyTransferSuccess(msg:String)
 }
