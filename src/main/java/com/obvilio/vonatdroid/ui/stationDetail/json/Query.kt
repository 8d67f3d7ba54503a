/*
 * Holds query parameters as strings; @Serializable lets kotlinx.serialization encode and decode
 * it, using the property names as keys by default.
 */
package com.obvilio.vonatdroid.ui.stationDetail.json

import kotlinx.serialization.Serializable

@Serializable
data class Query(val type          : String,
                 val travelDate    : String,
                 val stationNumberCode : String,
                 val minCount      : String,
                 val maxCount      : String)
