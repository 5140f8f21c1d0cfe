/*
 * Callback for a tapped list item: its position and the isDelImg flag.
 */
package com.jalviren.customer.Activities.document.view_doc

interface IRvItemClick {
    fun rvItemClick(position: Int, isDelImg: Boolean)
}
