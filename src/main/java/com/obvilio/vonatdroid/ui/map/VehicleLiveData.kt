/*
 * Holds the full vehicle list alongside a filtered list; either may be null.
 */
package com.obvilio.vonatdroid.ui.map

data class VehicleLiveData(
    val allVehicles: List<MappedVehicle>?,
    val filteredVehicles: List<MappedVehicle>?
)
