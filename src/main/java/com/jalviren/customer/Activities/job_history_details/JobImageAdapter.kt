/*
 * Shows job images in a list, loading each row's URL with Picasso into its image view. A tap on
 * any row is passed to the supplied IRvItemClick with the row position and true.
 */
package com.jalviren.customer.Activities.job_history_details

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.jalviren.customer.Activities.document.view_doc.IRvItemClick
import com.jalviren.customer.R
import com.squareup.picasso.Picasso

class JobImageAdapter(private val itemClick: IRvItemClick, private val images: List<JobImageModel>) :
    RecyclerView.Adapter<JobImageAdapter.ImageViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_job_img, parent, false)

        return ImageViewHolder(view)
    }

    class ImageViewHolder(itemView: View):RecyclerView.ViewHolder(itemView)

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val model = images[position]
        val imageView = holder.itemView.findViewById<ImageView>(R.id.img_review)
        Picasso.get().load(model.imageUrl).into(imageView)
        /**
         * The listener keeps the position this row had when it was bound, and reports that index
         * on click.
         */
        holder.itemView.setOnClickListener {
            itemClick.rvItemClick(position,true);
        }
    }

    /**
     * The count comes straight from the list passed to the constructor, which the adapter never
     * changes.
     */
    override fun getItemCount(): Int {
        return images.size
    }
}
