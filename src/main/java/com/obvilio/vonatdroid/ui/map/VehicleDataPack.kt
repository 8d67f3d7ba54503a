/*
 * Pairs a timestamp with vehicles keyed by a string identifier.
 */
package com.obvilio.vonatdroid.ui.map

import java.time.LocalDateTime

data class VehicleDataPack(
    val timestamp: LocalDateTime,
    val vehicles: Map<String, MappedVehicle>
)
