/*
 * Holds one job image URL, parsed from the job's image JSON.
 */
package com.jalviren.customer.Activities.job_history_details

data class JobImageModel(
    val imageUrl: String
)
