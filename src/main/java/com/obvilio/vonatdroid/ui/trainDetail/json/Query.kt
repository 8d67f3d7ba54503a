/*
 * Serializable request parameters naming a train, travel date and result count limits.
 */
package com.obvilio.vonatdroid.ui.trainDetail.json

import kotlinx.serialization.Serializable

@Serializable
data class Query(
    val type: String,
    val travelDate: String,
    val trainId: String,
    val minCount: String,
    val maxCount: String
    )
