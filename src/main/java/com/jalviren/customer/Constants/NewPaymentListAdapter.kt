/*
 * A ListView adapter that draws each CardDetails as its brand with the last four digits and a
 * default marker. The row and its delete icon both call the same itemClick with the clicked view's
 * id and the row position, and the receiver tells the two taps apart by that id.
 */
package com.jalviren.customer.Constants

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.jalviren.customer.Models.CardDetails
import com.jalviren.customer.R

/**
 * Rows of saved cards (manage_card_list_item). A tap on the row reports the row's id, a tap on
 * the delete icon reports img_del.
 */
class NewPaymentListAdapter(
    private val context: Context,
    private val cards: ArrayList<CardDetails>,
    private val activity: Activity,
    private val listener: ClickListenerInterface
) : BaseAdapter() {

    interface ClickListenerInterface {
        fun itemClick(viewId: Int, position: Int)
    }

    override fun getCount(): Int = cards.size

    override fun getItem(position: Int): Any = cards[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Reuses the recycled row when the ListView passes one and inflates only otherwise.
        val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.manage_card_list_item, parent, false)
        val card = cards[position]
        // A card with brand "Visa" and lastFour "4242" shows "Visa XXXX-4242".
        row.findViewById<TextView>(R.id.tv_card_number).text = "${card.brand} XXXX-${card.lastFour}"
        row.findViewById<View>(R.id.tv_card_default).visibility = if (card.isDefault) View.VISIBLE else View.GONE
        // The listeners are set again on every getView, so a reused row reports its current
        // position. The row reports the id of the layout's root view.
        row.setOnClickListener { listener.itemClick(it.id, position) }
        row.findViewById<View>(R.id.img_del).setOnClickListener { listener.itemClick(it.id, position) }
        return row
    }
}
