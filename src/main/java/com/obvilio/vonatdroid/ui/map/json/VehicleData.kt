/*
 * Serializable record pairing a Long timestamp with an optional text payload.
 */
package com.obvilio.vonatdroid.ui.map.json

import kotlinx.serialization.Serializable

@Serializable
data class VehicleData(
    val timestamp: Long,
    val data: String?
)
