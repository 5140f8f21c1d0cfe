/*
 * Callback pair reporting payment gateway success or failure, each with a message.
 */
package com.jalviren.customer.interfaces

interface IPayGatewayResponse {
    fun onPGSuccess(message:String)
    fun onPGFailure(message:String)
 }
