/*
 * Plain holder for one user document's fields as strings, where only the two expiry fields may be
 * null.
 */
package com.jalviren.customer.Models.user_doc

class UserDoc(val name: String, val type: String, val url: String, val status: String, val expiry_date: String?, val expiry_days_left: String?)
