/*
 * Loading-state callback; setLoading has an empty default body, so overriding it is optional.
 */
package com.jalviren.customer.interfaces

interface IProgressLoader {

    fun setLoading(isLoading: Boolean) {

    }
}
