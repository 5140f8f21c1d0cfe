/*
 * Lists drivers in one of two modes fixed at construction by ITEM_TYPE. Favourite rows show a
 * checked heart, a job code and a coloured status badge; blocked rows show a checked switch and
 * the block reason. Tapping the heart or toggling the switch reports the driver's provider_id to
 * the listener and removes the row locally at once, calling noDataFound on the listener when
 * nothing is left. Avatars load through Glide, and the job code label depends on a
 * shared-preference flag read through SharedHelper.
 */
package com.jalviren.customer.Activities.faq

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.jalviren.customer.Activities.fav_block_driver.IBlockOrFavDriverApiClientListener
import com.jalviren.customer.Constants.Constants
import com.jalviren.customer.Helper.SharedHelper
import com.jalviren.customer.Models.fav_driver_model.Provider
import com.jalviren.customer.R

import kotlinx.android.synthetic.main.item_fav_block_driver.view.*

class FavBlockDriverAdapter(
    private val context: Context,
    val favDriverListener: IBlockOrFavDriverApiClientListener,
    var itemList: List<Provider>?,
    val ITEM_TYPE: Int
) : androidx.recyclerview.widget.RecyclerView.Adapter<FavBlockDriverAdapter.MyViewHolder>() {

    inner class MyViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {

        fun setData(item: Provider) = with(itemView) {

            tv_driver_name.text = "${item.provider.first_name} ${item.provider.last_name}"
            tv_active_service.text = item.provider.enabled_services

            val avatarImageName = item.provider.avatar
            // A reused row without an avatar drops the previous driver's picture.
            avatarImageName?.let {
                loadImage(it)
            } ?: Glide.with(itemView.context).clear(imgProvider)

            when (ITEM_TYPE) {
                Constants.ITEM_TYPE_FAV_DRIVER -> {
                    // Every listed driver is a favourite, so the heart starts checked; tapping it
                    // acts as removal.
                    btn_fav_un_fav.isChecked = true

                    setDriverStatus(
                        item.provider.service_status
                    )
                    sw_block_driver.visibility = View.GONE
                    // The job code appears only when the "code_base_job_req" preference equals
                    // "1"; this branch never hides it.
                    if (isSwitchEnable("code_base_job_req")) {
                        tv_job_code.visibility = View.VISIBLE
                    }
                    // The text is the job code label, a space, then provider_id, for example
                    // "<label> 42" for provider 42.
                    tv_job_code.text = context.getString(R.string.str_job_code).plus(" " + item.provider_id.toString())
                }

                Constants.ITEM_TYPE_BLOCK_DRIVER -> {
                    btn_fav_un_fav.visibility = View.GONE
                    tv_rider_status.visibility = View.GONE

                    sw_block_driver.visibility = View.VISIBLE
                    // A reused row drops the previous driver's listener before its switch is set.
                    sw_block_driver.setOnCheckedChangeListener(null)
                    // Every listed driver is blocked, so the switch starts on; turning it off
                    // fires the listener attached below.
                    sw_block_driver.isChecked = true

                    val reason = item.provider.block_reason
                    // The reason panel shows only for a non-empty reason; null or "" hides it.
                    if (!reason.isNullOrEmpty() && reason.isNotEmpty()) {
                        lay_block_reason_view.visibility = View.VISIBLE
                        tv_block_reason.text = item.provider.block_reason
                    } else {
                        lay_block_reason_view.visibility = View.GONE
                    }
                }
            }

            // Both controls send the same callback with provider_id; what that means depends on
            // the listener and the mode.
            btn_fav_un_fav.setOnClickListener {
                favDriverListener.onDriverFavoriteStateChanged(item.provider_id.toString())
                filterList(item)
            }
            sw_block_driver.setOnCheckedChangeListener { buttonView, isChecked ->
                favDriverListener.onDriverFavoriteStateChanged(item.provider_id.toString())
                filterList(item)
            }
        }

        private fun filterList(item: Provider) {
            // filterTo copies into a new mutable list, so itemList is replaced rather than changed
            // in place; rows match on id, not provider_id, so every row sharing that id goes.
            itemList = itemList?.filterTo(mutableListOf(), {
                it.id != item.id
            })
            updateList(itemList)
            // Fires after removing the last row; a null list also counts as empty.
            if (itemList.isNullOrEmpty()) {
                favDriverListener.noDataFound()
            }
        }

        private fun setDriverStatus(status: String?) = with(itemView) {
            val drawable: Drawable?
            var driverState = status
            // toString turns a null status into "null", which lands in the else branch and gives a
            // blue badge.
            when (status.toString()) {
                "active" -> {
                    drawable = ContextCompat.getDrawable(context, R.drawable.green_round_button)
                    driverState = context.getString(R.string.active)
                }

                "offline" -> {
                    drawable = ContextCompat.getDrawable(context, R.drawable.red_round_button)
                    driverState = context.getString(R.string.offline)
                }

                else -> {
                    drawable = ContextCompat.getDrawable(context, R.drawable.blue_round_button)
                    // Any other value keeps its raw text, e.g. "busy" gives a blue badge reading
                    // "busy".
                    if (status == "riding") {
                        driverState = context.getString(R.string.riding)
                    }
                }
            }
            // A null or empty status always reads not_available, on whichever badge colour was
            // chosen above.
            tv_rider_status.text =
                if (status == null || status.isEmpty()) context.getString(R.string.not_available) else driverState
            tv_rider_status.background = drawable
        }

        /**
         * The avatar name is appended to the storage base path; disk caching is off, so each bind
         * fetches the image again, and the placeholder is used both while loading and on error.
         */
        private fun loadImage(avatar: String) = Glide.with(itemView.context)
            .load("https://customer-app.example/storage/$avatar")
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .placeholder(R.drawable.img_profile_placehodler)
            .error(R.drawable.img_profile_placehodler)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(itemView.imgProvider)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_fav_block_driver,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        itemList?.apply {
            holder.setData(this[position])
        }
    }

    override fun getItemCount(): Int {
        return itemList?.size ?: 0
    }

    fun updateList(providers: List<Provider>?) {
        this.itemList = providers
        notifyDataSetChanged()
    }

    // True only when the stored value is "1"; any other value gives false.
    fun isSwitchEnable(key: String) = getSharedPrefValue(key).equals("1", ignoreCase = true)
    fun getSharedPrefValue(key: String): String {
        return SharedHelper.getKey(context, key)
    }
}
