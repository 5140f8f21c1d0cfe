/*
 * Binds a nullable list of UserDoc records to item_view_doc rows, showing the name, the type,
 * optional expiry details and a Glide-loaded preview, and reports row taps to the supplied
 * IRvItemClick. A null list shows no rows, and after dataList is replaced the rows change only
 * once the adapter is notified.
 */
package com.jalviren.customer.Activities.document.view_doc

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.jalviren.customer.Models.user_doc.UserDoc
import com.jalviren.customer.R

class DocAdapter(
    val context: Context,
    private val itemClick: IRvItemClick,
    var dataList: List<UserDoc>?
) : RecyclerView.Adapter<DocAdapter.MyViewHolder>() {

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * This runs on every bind, so each view it touches is set whether the value is present or
         * absent.
         */
        fun setData(dataObj: UserDoc) {
            itemView.findViewById<AppCompatTextView>(R.id.tv_doc_title).text = dataObj.name
            itemView.findViewById<AppCompatTextView>(R.id.tv_doc_cat).text = dataObj.type

            // Handle expiry date visibility
            itemView.findViewById<RelativeLayout>(R.id.lay_doc_expiry_date).visibility =
                if (dataObj.expiry_date != null) View.VISIBLE else View.GONE

            // Set expiry date and days left if available
            dataObj.expiry_date?.let {
                itemView.findViewById<AppCompatTextView>(R.id.tv_expiry_date).text = it
                itemView.findViewById<AppCompatTextView>(R.id.expiry_days_left).text =
                    dataObj.expiry_days_left
            } ?: run {
                // Rows are recycled, so these texts are cleared when there is no expiry date;
                // otherwise a previous document's date would remain in the hidden section.
                itemView.findViewById<AppCompatTextView>(R.id.tv_expiry_date).text = ""
                itemView.findViewById<AppCompatTextView>(R.id.expiry_days_left).text = ""
            }

            // Load image using Glide with placeholder
            Glide.with(itemView.context)
                .load(dataObj.url)
                .placeholder(R.drawable.doc_placeholder)
                .into(itemView.findViewById<AppCompatImageView>(R.id.img_review))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_view_doc, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        dataList?.let { holder.setData(it[position]) }
        // Passes the position captured at bind time, with false always as the second argument.
        holder.itemView.setOnClickListener {
            itemClick.rvItemClick(position, false)
        }
    }

    /**
     * Returns zero when dataList is null.
     */
    override fun getItemCount() = dataList?.size ?: 0
}
