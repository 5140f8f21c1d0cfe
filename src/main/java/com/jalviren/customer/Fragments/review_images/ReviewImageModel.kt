/*
 * One image slot; a null bitmap marks the slot as empty.
 */
package com.jalviren.customer.Fragments.review_images

import android.graphics.Bitmap

data class ReviewImageModel(
    val bitmap: Bitmap?
)
