/*
 * Adapts a list of Notification items, which may be null or contain nulls, into item_notif rows.
 * Each row shows the title and message, and its delete button passes that row's item to the
 * NotificationClick listener. updateList swaps in a new list and clearAll drops it; both redraw
 * every row.
 */
package com.jalviren.customer.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalviren.customer.Activities.notif_inbox.NotificationClick
import com.jalviren.customer.R
import com.jalviren.customer.model.notif_model.Notification

/**
 * Notification rows (item_notif): title, message and a delete control that reports the item.
 */
class NotifAdapter(
    private var notifList: List<Notification?>?,
    private val listener: NotificationClick
) : RecyclerView.Adapter<NotifAdapter.MyViewHolder>() {

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun setData(item: Notification?) {
            // A null item sets null text, which leaves both views empty.
            itemView.findViewById<TextView>(R.id.tv_notif_title).text = item?.title
            itemView.findViewById<TextView>(R.id.tv_notif_desc).text = item?.message
            // The listener is set again on each bind, so a recycled holder reports the item it
            // shows now, not the one it showed before.
            itemView.findViewById<View>(R.id.btn_delete).setOnClickListener {
                listener.onDelNotifClick(item)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_notif, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // A null list never reaches get, because getItemCount returns 0 for it.
        holder.setData(notifList?.get(position))
    }

    override fun getItemCount(): Int {
        return notifList?.size ?: 0
    }

    fun updateList(notifList: List<Notification?>?) {
        this.notifList = notifList
        notifyDataSetChanged()
    }

    fun clearAll() {
        // Setting the list to null makes the count 0, so the list shows no rows until updateList
        // is called.
        notifList = null
        notifyDataSetChanged()
    }
}
