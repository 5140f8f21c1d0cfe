/*
 * Manages a fixed row of three review image slots, shown in a horizontal list, and turns the
 * filled ones into multipart upload parts. Tapping a slot records its index and then either clears
 * the slot or starts selection. Selection first asks for camera and storage permission when the
 * handler says it is required. A picked image is decoded by getBitmapFromUri, scaled to the
 * shorter screen side, and stored into the remembered slot by updateReviewImagesView.
 * getUpdatedImagesList then compresses each non-null bitmap to JPEG.
 */
package com.jalviren.customer.Fragments.review_images

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalviren.customer.Activities.document.view_doc.IRvItemClick
import com.jalviren.customer.R
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.min

class ReviewImagesHelper(
    var activity: Activity? = null,
    var context: Context? = null,
    private val permissionHandler: PermissionHandler,
    private val activityResultHandler: ActivityResultHandler,
    var rootView: View? = null
) : IRvItemClick {

    private lateinit var imageAdapter: ReviewImageAdapter

    /**
     * Slot set by the last tap; updateReviewImagesView writes into this slot, so a tap must come
     * before a picked image is stored.
     */
    private var selectedItemIndex = 0
    private val jobImgList = mutableListOf<ReviewImageModel>()
    private val SELECT_PHOTO = 100

    /**
     * The adapter is always created here, so the lateinit field is set even when rootView is null
     * and the RecyclerView is never wired.
     */
    init {
            // three empty image slots
            for (i in 0 until 3) {
                jobImgList.add( ReviewImageModel(null))
            }
        setJobImages()
    }

    private fun setJobImages() {
        imageAdapter = ReviewImageAdapter(this, jobImgList)
        rootView?.let { view ->
            view.findViewById<RecyclerView>(R.id.recycler_view_job_img).layoutManager =
                LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
            view.rootView.findViewById<RecyclerView>(R.id.recycler_view_job_img).adapter =
                imageAdapter
        }
    }


    override fun rvItemClick(position: Int, isDelImg: Boolean) {
        selectedItemIndex = position
        // Delete stores a null bitmap into the tapped slot, which the adapter then shows as empty.
        if (isDelImg) {
            updateReviewImagesView(null)
            return
        }
        selectImage()

    }


    fun selectImage() {
        if (permissionHandler.isStoragePermissionRequired()) {
            permissionHandler.requestPermissions(
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ), SELECT_PHOTO
            )
        } else {
            activityResultHandler.goToImageIntent()
        }
    }

    @Throws(IOException::class)
    fun getBitmapFromUri(context: Context, uri: Uri): Bitmap? {
        Log.e("EditProfile", "getBitmapFromUri: Resize uri$uri")

        var bitmap: Bitmap? = null
        val fd = context.contentResolver.openFileDescriptor(uri, "r")
        // use closes the descriptor after decoding; a null descriptor skips everything and returns
        // null with no message.
        fd?.use { parcelFileDescriptor ->

            // read uri file to bitmap decode.
            val rawBmp = BitmapFactory.decodeFileDescriptor(
                parcelFileDescriptor.fileDescriptor
            )

            Log.e("EditProfile", "getBitmapFromUri: Height" + getDeviceHeight())
            Log.e("EditProfile", "getBitmapFromUri: Width" + getDeviceWidth())

            // set target width, height
            val pixelSize = min(getDeviceHeight(), getDeviceWidth())

            if (rawBmp != null) {
                var resizedWidth = pixelSize
                var resizedHeight = pixelSize

                Log.e("EditProfile", "getBitmapFromUri: Width" + rawBmp.width)
                Log.e("EditProfile", "getBitmapFromUri: Height" + rawBmp.height)
                // Makes the longer side equal to the shorter screen side and keeps the aspect
                // ratio. A 4000x3000 photo on a 1080x2340 screen gives width 1080 and height
                // 3000*1080/4000 = 810. A square image takes the portrait branch and ends up
                // 1080x1080.
                if (rawBmp.width > rawBmp.height) {
                    // for landscape
                    resizedHeight = rawBmp.height * resizedWidth / rawBmp.width
                } else {
                    // for portrait
                    resizedWidth = rawBmp.width * resizedHeight / rawBmp.height
                }

                bitmap = Bitmap.createScaledBitmap(rawBmp, resizedWidth, resizedHeight, false)
            }
            // Also reached when decoding fails, so the user sees the invalid image message.
            if (bitmap == null) {
                val msg = context.resources.getString(R.string.valid_image)
                displayMsg(msg)
            }
        }
        return bitmap
    }

    fun getDeviceHeight(): Int {
        val metrics = DisplayMetrics()
        // With a null activity, the freshly created metrics are returned unchanged.
        activity?.windowManager?.defaultDisplay?.getMetrics(metrics)
        return metrics.heightPixels
    }

    fun getDeviceWidth(): Int {
        val metrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(metrics)
        return metrics.widthPixels
    }

    fun displayMsg(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    fun updateReviewImagesView(reRotateImg: Bitmap?) {
        val listSize = jobImgList.size

        // Indexes outside the list are ignored silently.
        if (selectedItemIndex in 0 until listSize) {
            jobImgList[selectedItemIndex] = ReviewImageModel(reRotateImg)
            imageAdapter.notifyItemChanged(selectedItemIndex)
        }


    }

    fun getUpdatedImagesList(): List<MultipartBody.Part> {
        val updatedImgList = mutableListOf<MultipartBody.Part>()
        // The index counts only filled slots. If slot 0 is empty and slots 1 and 2 hold images,
        // the parts are named user_report_images[0] and [1]. A failed compression skips that part
        // but still uses up its index, leaving a gap.
        for ((index, item) in jobImgList.filter { it.bitmap != null }.withIndex()) {
            val requestBody = createRequestBodyFromImage(item.bitmap)
            if (requestBody != null) {
                updatedImgList.add(
                    MultipartBody.Part.createFormData(
                        "user_report_images[$index]",
                        "userImage$index.jpg",
                        requestBody
                    )
                )
            }
        }
        return updatedImgList
    }

    private fun createRequestBodyFromImage(imageBitmap: Bitmap?): RequestBody? {
        return imageBitmap?.let { bitmap ->
            val stream = ByteArrayOutputStream()
            // These returns exit the whole function, so zero-sized or uncompressible bitmaps are
            // dropped by the caller.
            when {
                bitmap.width == 0 || bitmap.height == 0 -> {
                    Log.e("Bitmap Error", "Empty or invalid Bitmap")
                    return null
                }
                !bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)  -> {
                    Log.e("Bitmap Compression Error", "Failed to compress Bitmap")
                    return null
                }
                else -> {
                    RequestBody.create(
                        "image/jpeg".toMediaTypeOrNull(),
                        stream.toByteArray()
                    )
                }
            }
        } ?: run {
            Log.e("Bitmap Error", "Null Bitmap")
            null
        }
    }

}
