package com.jalviren.customer.interfaces

/**
 * Callback contract for the block popup; outside taps are reported separately.
 */
interface IBlockReason {
    fun blockReason(reason: String)
    fun onClickedOutside() //click listener on layout outside the popwindow

 }
