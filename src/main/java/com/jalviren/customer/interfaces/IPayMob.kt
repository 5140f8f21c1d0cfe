/*
 * Callback delivering a single message string as the payment response.
 */
package com.jalviren.customer.interfaces

interface IPayMob {
    fun payMobResponse(msg:String)
 }
