/*
 * Binds a list of subscription packages to rows with radio buttons and tracks one selected
 * package. Binding takes selectedPackage from any row whose is_sub is already true. Tapping a row
 * makes it the selection, clears is_sub on packages with a different pkg_id, and redraws the list.
 * updateList swaps in a list and drops the selection, and unCheckAllPackage calls it after
 * clearing every flag.
 */
package com.jalviren.customer.Activities.subscription

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.jalviren.customer.Models.subsc_model.SubscPackage
import com.jalviren.customer.R
import com.google.android.material.radiobutton.MaterialRadioButton

class SubscAdapter(
    var packages: List<SubscPackage>?,
    var listener: OnItemClickListener
) : RecyclerView.Adapter<SubscAdapter.MyViewHolder>() {
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun setData(pkg: SubscPackage) {
            itemView.findViewById<AppCompatTextView>(R.id.tv_pkg_title).text = pkg.title
            itemView.findViewById<AppCompatTextView>(R.id.tv_rides_count).text = pkg.rides_count
            itemView.findViewById<AppCompatTextView>(R.id.tv_pricing).text =
                "${pkg.amount}"
            itemView.findViewById<MaterialRadioButton>(R.id.btn_radio).isChecked = pkg.is_sub
            // A null remaining_days shows a dash; otherwise a value of 5 shows "5 " followed by
            // the day_s string.
            if (pkg.remaining_days == null) {
                itemView.findViewById<AppCompatTextView>(R.id.tv_pkg_expiry).text = "-"
            } else
                itemView.findViewById<AppCompatTextView>(R.id.tv_pkg_expiry).text =
                    "${pkg.remaining_days} ${itemView.context.getString(R.string.day_s)}"
            itemView.findViewById<AppCompatTextView>(R.id.tv_rides_left_count).text =
                "${pkg.rides_left}"
                // Because the selection is also set while binding, after updateList the last bound
                // row with is_sub becomes selectedPackage.
                if (pkg.is_sub){
                    selectedPackage=pkg
                }
            itemView.setOnClickListener {
                pkg.is_sub = true
                selectedPackage = pkg
                // Tapping row B while A is selected sets B as selectedPackage. A's pkg_id differs,
                // so A.is_sub becomes false, and the full redraw updates both radio buttons.
                checkSelectedPackage()
                notifyDataSetChanged()
            }
        }
    }

    var selectedPackage = SubscPackage()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_subsc, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
       packages?.let {
           holder.setData(it.get(position))
       }
    }

    override fun getItemCount(): Int {
        return packages!!.size
    }

    fun updateList(packages: List<SubscPackage>?) {
        this.packages = packages
        // A new SubscPackage replaces the previous selection; binding selects again any row still
        // marked is_sub.
        selectedPackage = SubscPackage()
        notifyDataSetChanged()
    }

    fun checkSelectedPackage() {
        packages!!.forEach {
            // Matching is by pkg_id, so packages that share an id are checked together.
            it.is_sub = selectedPackage.pkg_id == it.pkg_id
        }
    }

    fun unCheckAllPackage() {
        packages!!.forEach {
            it.is_sub = false
        }
        // Going through updateList also resets selectedPackage and redraws every row unchecked.
        updateList(packages)
    }
}
