/*
 * Shows provider offers held in a JSONArray as a RecyclerView list, where each row counts down for
 * ten seconds before its offer drops out on its own. The array is shared state. updateList appends
 * offers it does not already hold, removeItem takes one out by identity, and clearAll drops the
 * whole array. Each bound row fills its views from the offer's keys, wires its accept and decline
 * buttons and starts its own progress animator. A button press or the end of the countdown reports
 * the offer to ProviderOfferClick.
 */
package com.jalviren.customer.Fragments.price_negot_module.price_negot_adapter

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.jalviren.customer.Fragments.price_negot_module.ProviderOfferClick
import com.jalviren.customer.Helper.SharedHelper
import com.jalviren.customer.R
import com.jalviren.customer.Utils.Utilities
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * A null dataList is treated as an empty list, and the first list given to updateList becomes
 * dataList as it is.
 */
class ProviderOfferAdapter(var context: Context, var dataList : JSONArray?, var listener: ProviderOfferClick) :
    RecyclerView.Adapter<ProviderOfferAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_provider_offer, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Each element is cast to JSONObject, so an entry that is not an object throws
        // ClassCastException here.
        if(dataList != null)
        {
            val obj = dataList!!.get(position) as JSONObject
            holder.setData(obj,position)
        }
    }

    override fun getItemCount(): Int {
       return if(dataList != null) dataList!!.length() else 0
    }

    /**
     * Only offers not already present are appended, each with its own insert notification. When
     * there is no list yet, offerList itself becomes the backing list.
     */
    fun updateList(offerList : JSONArray) {
        if(dataList != null)
        {
            for (i in 0..< offerList.length())
            {
                val offer: JSONObject = offerList.getJSONObject(i)
                // Duplicates are judged by serialized text, so the same offer with its keys in
                // another order counts as new. For example, with [A] listed and [A, B] received,
                // only B is appended and notifyItemInserted(1) is sent.
                if (!containsItem(dataList,offer)) {
                    dataList?.put(offer)
                    // The index is read after put, so it is the new last position.
                    notifyItemInserted(dataList!!.length()-1)
                }
            }
        }
        else
        {
            dataList = offerList
            notifyDataSetChanged()
        }
    }

    fun containsItem(oldArray : JSONArray?, item: JSONObject): Boolean {
        // A null array has length 0 and so contains nothing.
        val jsonlength = oldArray?.length() ?: 0
        for ( i in 0..< jsonlength) {
            if (oldArray?.getJSONObject(i).toString() == item.toString()) {
                return true
            }
        }
        return false
    }

    /** Removes the offer where it now stands; null when it is no longer listed. */
    fun removeItem(offerObj: JSONObject): Any? {
        // The position is looked up when a button is pressed or the countdown ends, because
        // earlier removals shift the indexes taken at binding. The === test matches only the very
        // object that was bound, so an equal copy is not removed. The result is null when the list
        // is null or has been cleared.
        val position = (0 until getItemCount()).firstOrNull { dataList?.get(it) === offerObj } ?: return null
        // JSONArray.remove returns the removed value, and callers test it against null to learn
        // whether the offer was still listed.
        val removedItem = dataList?.remove(position)
        notifyItemRemoved(position)
        return removedItem
    }

    fun clearAll() {
        // Setting the list to null makes getItemCount return 0 and lets the next updateList adopt
        // its argument as the new list.
        dataList = null
        notifyDataSetChanged() // Notify adapter of the complete data set change
    }

    fun getCurrency(): String {
        return SharedHelper.getKey(context, "currency")
    }

    fun isSwitchEnable(key: String?): Boolean {
        // A missing key gives null, and null compared with "1" is false, so an unset switch counts
        // as off. "1" is the only value that turns it on.
        return getSharedPrefValue(key).equals("1", ignoreCase = true)
    }

    fun getSharedPrefValue(key: String?): String? {
        return SharedHelper.getKey(context, key)
    }

    fun roundOffValue(value: String) : String
    {
        val appLocal: Locale = Utilities.getAppLocale(context.applicationContext)
        // The round_value_ceiling_floor switch picks which Utilities rounding helper is used, and
        // both receive the app locale.
        val rounded : String? = if(isSwitchEnable("round_value_ceiling_floor")){
            Utilities.roundCelingFloor(appLocal,value)
        }
        else {
            Utilities.formatAndRoundToNearestHalf(appLocal,value)
        }
        // A null result from either helper is shown as "0".
        if(rounded != null) {
            return rounded
        }
        return "0"
    }


    /**
     * The holder is inner so its rows can reach the adapter's list, listener, context and helper
     * methods.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val progressBar: LinearProgressIndicator = itemView.findViewById(R.id.progressBar)
        private val picasso = Picasso.get()
        fun setData(offerObj : JSONObject, position: Int) {

            // Each view is written only when its key is present, and only minAwayTv and
            // distanceAwayTv are hidden when their key is absent. The vehicle text needs both the
            // name and the number.
            if (offerObj.has("vehicle_name") && offerObj.has("vehicle_number")) {
                val vehicle = offerObj.getString("vehicle_name")
                val vehicle_number = offerObj.getString("vehicle_number")
                itemView.findViewById<AppCompatTextView>(R.id.vehicleTv).text = "$vehicle ($vehicle_number)"
            }

            if (offerObj.has("name")) {
                val userName = offerObj.getString("name")
                itemView.findViewById<AppCompatTextView>(R.id.customerName).text = userName
            }

            if (offerObj.has("rating")) {
                val rating = offerObj.getString("rating")
                itemView.findViewById<AppCompatTextView>(R.id.ratingTv).text = rating
            }

            if (offerObj.has("orders_count")) {
                val jobCount = offerObj.getString("orders_count")
                itemView.findViewById<AppCompatTextView>(R.id.jobsCountTv).text = "($jobCount)"
            }

            // is_free takes precedence over offer_price, and getBoolean accepts either a boolean
            // or the text "true" or "false".
            if (offerObj.has("is_free") && offerObj.getBoolean("is_free")) {
                itemView.findViewById<AppCompatTextView>(R.id.estimatedAmtTxt).text = context.getString(R.string.str_free)
            }else if (offerObj.has("offer_price")) {
                val amount = roundOffValue(offerObj.getString("offer_price"))
                itemView.findViewById<AppCompatTextView>(R.id.estimatedAmtTxt).text = "${getCurrency()} $amount"
            }

            if (offerObj.has("picture")) {
                val profile = offerObj.getString("picture")
                // The picture value is appended to a fixed storage base path, and Picasso shows
                // the placeholder drawable while loading and on failure.
                val imagePath =  "https://rides.example//storage/" + profile
                picasso.load(imagePath)
                    .placeholder(R.drawable.img_profile_placehodler)
                    .error(R.drawable.img_profile_placehodler)
                    .into(itemView.findViewById<CircleImageView>(R.id.img01User))
            }

            if (offerObj.has("pickup_duration")) {
                val timeTaken = offerObj.getString("pickup_duration")
                itemView.findViewById<AppCompatTextView>(R.id.minAwayTv).text = timeTaken
                itemView.findViewById<AppCompatTextView>(R.id.minAwayTv).visibility = View.VISIBLE
            }else{
                itemView.findViewById<AppCompatTextView>(R.id.minAwayTv).visibility = View.GONE
            }

            if(offerObj.has("pickup_distance")){
                val distance = offerObj.getString("pickup_distance")
                itemView.findViewById<AppCompatTextView>(R.id.distanceAwayTv).text = distance
                itemView.findViewById<AppCompatTextView>(R.id.distanceAwayTv).visibility = View.VISIBLE
            }else{
                itemView.findViewById<AppCompatTextView>(R.id.distanceAwayTv).visibility = View.GONE
            }



            // The flag is set on the same object the animator closure holds, so the countdown
            // finds it when it later ends.
            itemView.findViewById<AppCompatButton>(R.id.declineOfferBtn).setOnClickListener(View.OnClickListener {
                offerObj.put("isOfferClicked",true)
                removeItem(offerObj)
                listener.onOfferClick(offerObj,false)
            })
            // Accepting clears every offer, so the timers of the other rows then find nothing to
            // remove and report nothing.
            itemView.findViewById<AppCompatButton>(R.id.acceptOfferBtn).setOnClickListener(View.OnClickListener {
                offerObj.put("isOfferClicked",true)
                clearAll()
                listener.onOfferClick(offerObj,true)
            })

            // Every bind starts a new animator for this row.
            setProgress(offerObj,position)

        }
        private fun setProgress(offerObj : JSONObject, position : Int) {
            // Create ObjectAnimator for Progress value (0 to 100)

            val progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 100).apply {
                // Progress moves linearly from 0 to 100 over 10000 ms, so five seconds in it reads
                // 50.
                duration = 10000 // Duration in milliseconds
                interpolator = LinearInterpolator() // Smooth animation
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator) {
                        progressBar.progress = 0
                        // The timer only reports a decline when neither button has been pressed,
                        // because both buttons set isOfferClicked on this same object before they
                        // notify the listener, and while the offer is still listed (an accept
                        // clears the list).
                        if (removeItem(offerObj) != null && (!offerObj.has("isOfferClicked") || !offerObj.getBoolean("isOfferClicked"))) {
                            listener.onOfferClick(offerObj, false)
                        }
                    }

                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
            }

            // The start is posted to the main looper, so the animator runs on the UI thread after
            // the current bind returns.
            Handler(Looper.getMainLooper()).post {
                progressAnimator.start()
            }
        }
    }
}
