/*
 * Shows PaymentMethodModel rows with an icon, a label and a radio button that reflects the model's
 * isSelected flag. The selection lives only in the models, so a tap rewrites the flags on every
 * item and redraws all rows. getSelectedPayMethod reads the flags back.
 */
package com.jalviren.customer.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalviren.customer.Models.payment_method.PaymentMethodModel
import com.jalviren.customer.R

/**
 * Payment method rows; tapping a row selects it and unselects the others.
 */
class PaymentMethodAdapter(
    var paymentMethods: List<PaymentMethodModel>
) : RecyclerView.Adapter<PaymentMethodAdapter.MyViewHolder>() {
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun setData(method: PaymentMethodModel) {
            itemView.findViewById<ImageView>(R.id.img_pay_method).setImageResource(method.imageResId)
            itemView.findViewById<TextView>(R.id.tv_payment_method).text = method.label
            // The radio button is only a display of the flag; the row click below is what changes
            // the selection.
            itemView.findViewById<RadioButton>(R.id.rb_payment_method).isChecked = method.isSelected
            itemView.setOnClickListener {
                // Items are compared by identity, so exactly one item is selected after a tap,
                // even if two models hold equal data.
                paymentMethods.forEach { it.isSelected = it === method }
                // Every row is redrawn so that the row selected before shows its radio button
                // unchecked.
                notifyDataSetChanged()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_payment_method, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.setData(paymentMethods[position])
    }

    override fun getItemCount(): Int {
        return paymentMethods.size
    }

    fun getSelectedPayMethod(): PaymentMethodModel? {
        // Returns the first flagged item, or null if none is flagged yet.
        return paymentMethods.firstOrNull { it.isSelected }
    }
}
