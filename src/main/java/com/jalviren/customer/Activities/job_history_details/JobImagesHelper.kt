/*
 * Builds a strip of job images and a full-screen viewer for them from a JSON array of image
 * objects. The array is parsed once into jobImgList. The horizontal RecyclerView gets a
 * JobImageAdapter with this helper as its click target. Tapping a thumbnail calls rvItemClick,
 * which shows docFullViewLay and fills the carousel from the same list, opened at the tapped
 * position. Tapping the overlay or the close button hides it again.
 */
package com.jalviren.customer.Activities.job_history_details

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalviren.customer.Activities.document.view_doc.IRvItemClick
import com.jalviren.customer.R
import com.squareup.picasso.Picasso

import org.json.JSONArray
import org.json.JSONException

import you.thiago.carouselview.CarouselView

class JobImagesHelper(
    private val context: Context,
    private val jobImageRv: RecyclerView,
    private val docFullViewLay: RelativeLayout,
    private val jobCarousel: CarouselView,
    private val closeBtn: ImageView,
    private val jsonArray: JSONArray,
) : IRvItemClick {
    /**
     * This is declared above init so it is parsed before setJobImages reads it, because Kotlin
     * runs property initializers and init blocks in source order.
     */
    var jobImgList: List<JobImageModel> = parseJsonArray(jsonArray)
    init {
        setJobImages()
        setClickListner()
    }

    private fun setClickListner() {
        docFullViewLay.setOnClickListener { docFullViewLay.visibility = View.GONE }
        closeBtn.setOnClickListener { docFullViewLay.visibility = View.GONE }
    }


    private fun setJobImages() {
        val imgAdapter = JobImageAdapter(this, jobImgList)
        jobImageRv.layoutManager = LinearLayoutManager(jobImageRv.context,RecyclerView.HORIZONTAL,false)
        jobImageRv.adapter = imgAdapter
    }

    private fun setupSlider(docPos: Int) {
        docFullViewLay.visibility = View.VISIBLE
        val jobImages = jobImgList
        jobCarousel.currentItem = docPos
        // Each carousel page reuses the onboarding layout and hides its heading and description,
        // so only the image is visible.
        jobCarousel.setViewListener { position ->
            val imgModel = jobImages[position]
            val customView = inflateLayout()
            val imageView = customView.findViewById<ImageView>(R.id.img_onboard)
            customView.findViewById<AppCompatTextView>(R.id.tv_onboard_heading).visibility = View.GONE
            customView.findViewById<AppCompatTextView>(R.id.tv_onboard_desc).visibility = View.GONE
            Picasso.get().load(imgModel.imageUrl).into(imageView)
            customView
        }
        jobCarousel.pageCount = jobImages.size
        // currentItem is set again after pageCount, so the tapped page is applied once the
        // carousel has its page count.
        jobCarousel.currentItem = docPos
    }

    private fun inflateLayout(): View {
        return LayoutInflater.from(context).inflate(R.layout.item_onboarding, null)
    }



    override fun rvItemClick(position: Int, isDelImg: Boolean) {
        setupSlider(position)
    }
    /**
     * Each element must be an object with a string field named image. A missing or wrong entry
     * throws, wrapped as a RuntimeException, while the helper is being constructed.
     */
    private fun parseJsonArray(jsonArray: JSONArray): List<JobImageModel> {
        val list = mutableListOf<JobImageModel>()
        try {
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val imageUrl = jsonObject.getString("image")
                list.add(JobImageModel(imageUrl))
            }
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
        return list
    }
}
