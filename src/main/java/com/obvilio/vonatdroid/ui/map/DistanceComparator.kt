/*
 * Orders vehicles by their value in a given distance map; vehicles absent from the map compare as
 * null and sort first.
 */
package com.obvilio.vonatdroid.ui.map

import java.util.Comparator

class DistanceComparator(val distances: HashMap<MappedVehicle, Double>) : Comparator<MappedVehicle> {
    override fun compare(left: MappedVehicle?, right: MappedVehicle?): Int {
        return compareValues(distances[left], distances[right])
    }
}
