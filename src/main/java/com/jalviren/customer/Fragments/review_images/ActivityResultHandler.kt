/*
 * Contract for starting image selection and handing activity results back.
 */
package com.jalviren.customer.Fragments.review_images

import android.content.Intent

interface ActivityResultHandler {
    fun goToImageIntent()
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
