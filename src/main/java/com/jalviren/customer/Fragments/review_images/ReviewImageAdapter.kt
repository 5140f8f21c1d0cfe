/*
 * Binds a shared list of optional bitmaps to image cells, and shows a delete icon only on cells
 * that hold an image. Each cell forwards two taps to the click callback: a tap on the image and a
 * tap on the delete icon. Each tap passes the bound position and a flag saying which of the two
 * was tapped. The list is held by reference, so its owner changes it and calls the notify methods
 * itself.
 */
package com.jalviren.customer.Fragments.review_images

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.jalviren.customer.Activities.document.view_doc.IRvItemClick
import com.jalviren.customer.R

class ReviewImageAdapter(private val itemClick: IRvItemClick, private val images: MutableList<ReviewImageModel>) :
    RecyclerView.Adapter<ReviewImageAdapter.ImageViewHolder>() {

    class ImageViewHolder(itemView:View) : RecyclerView.ViewHolder(itemView)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_job_img, parent, false)


        return ImageViewHolder(view)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {

        try {
            val currentImg = images[position]

            holder.itemView.findViewById<AppCompatImageView>(R.id.img_review).setImageBitmap(currentImg.bitmap)
            // A null bitmap marks an empty slot, so the delete icon is hidden there and only
            // filled slots can be cleared.
            if (currentImg.bitmap!=null) {
                holder.itemView.findViewById<ImageView>(R.id.img_del).visibility = View.VISIBLE
            } else {
                holder.itemView.findViewById<ImageView>(R.id.img_del).visibility = View.GONE
            }
        }catch (e : Exception){}

        // The position is captured at bind time; slots are replaced in place and never inserted or
        // removed, so it stays valid.
        holder.itemView.findViewById<AppCompatImageView>(R.id.img_review).setOnClickListener {
            itemClick.rvItemClick(position, false)
        }

        holder.itemView.findViewById<ImageView>(R.id.img_del).setOnClickListener {
            itemClick.rvItemClick(position, true)
        }
    }

    override fun getItemCount(): Int {
        return images.size
    }


}
