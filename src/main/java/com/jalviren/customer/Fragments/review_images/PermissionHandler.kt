/*
 * Lets the helper ask whether storage permission is needed and request permissions.
 */
package com.jalviren.customer.Fragments.review_images

interface PermissionHandler {
    fun isStoragePermissionRequired(): Boolean
    fun requestPermissions(permissions: Array<String>, requestCode: Int)
}
