/*
 * Serializable reply holding a list of TrackWork entries and a nullable ServletResult.
 */
package com.obvilio.vonatdroid.ui.trackWorks.json

import kotlinx.serialization.Serializable

@Serializable
data class Response(
    val trackWorks: ArrayList<TrackWork>,
    val result: ServletResult?
)
