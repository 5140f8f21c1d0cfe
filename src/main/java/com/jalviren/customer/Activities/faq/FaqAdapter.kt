/*
 * Binds FAQ entries into expandable question-and-answer rows. The open or closed state lives on
 * each FAQ's own isOpen flag, so it stays with the item across rebinds and scrolling. A tap flips
 * the flag and rebinds only that row, which redraws the arrow and fades the answer in or out. A
 * null list shows no rows.
 */
package com.jalviren.customer.Activities.faq

import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.jalviren.customer.R
import com.jalviren.customer.model.notif_model.FAQ

import kotlinx.android.synthetic.main.item_faq.view.*

class FaqAdapter(
    faqList: List<FAQ>?
) : androidx.recyclerview.widget.RecyclerView.Adapter<FaqAdapter.MyViewHolder>() {
    var faqList: List<FAQ>? = faqList
    inner class MyViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {

        fun setData(item: FAQ) = with(itemView) {
            tv_faq_que.text=item.question
            tv_faq_ans.text=item.answer
            // Links in the answer take the primary colour, and LinkMovementMethod makes them
            // respond to taps.
            tv_faq_ans.setLinkTextColor(context.getColor(R.color.colorPrimary))
            tv_faq_ans.movementMethod = LinkMovementMethod.getInstance()
            val drawableUp = ContextCompat.getDrawable(context, R.drawable.o_arrow_up)
            val drawableDown = ContextCompat.getDrawable(context, R.drawable.o_arrow_down)

            // The arrow sits on the question's right edge: up when the answer is open, down when
            // it is closed.
            tv_faq_que.setCompoundDrawablesWithIntrinsicBounds(null,null,if (item.isOpen)drawableUp else drawableDown,null)
            if (item.isOpen)
                with(tv_faq_ans){
                    visibility = View.VISIBLE
                    animate().alpha(1f).setDuration(200)
                }
            else
                tv_faq_ans.animate().alpha(0f).setDuration(200)
                    .withEndAction {
                        tv_faq_ans.visibility = View.GONE
                    }
            // The listener is set again on every bind, so it always refers to the item currently
            // bound to this row.
            setOnClickListener {
                item.isOpen=!item.isOpen
                faqList?.apply {
                    // indexOf finds the row by equality with the tapped item, and only that
                    // position is rebound.
                    this@FaqAdapter.notifyItemChanged(indexOf(item))
                }
            }
        }
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_faq, parent, false))

    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        faqList?.apply {
            holder.setData(this[position])
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
        // A null list counts as zero rows.
        return faqList?.size?:0
    }

    fun updateList(faqList: List<FAQ>?) {
        this.faqList = faqList
        // Replaces the whole list and rebinds every row, which resets any running fade animations.
        notifyDataSetChanged()
    }
}
