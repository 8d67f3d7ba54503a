/*
 * Serializable payload pairing a session ID with a start and end time range.
 */
package com.obvilio.vonatdroid.ui.trackWorks.json

import kotlinx.serialization.Serializable

@Serializable
data class Query(
    val sessionId: String,
    val startTime: Long,
    val endTime: Long,
)
