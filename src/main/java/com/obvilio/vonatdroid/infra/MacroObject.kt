/*
 * Holds a named place with coordinates and builds an Android Location from them only when first
 * needed, so distances can be measured in metres.
 */
package com.obvilio.vonatdroid.infra

import android.location.Location

class MacroObject(val plc: Int, val level: Int, val publicName: String, val lat: Double, val lon: Double, val forest: Boolean = false) {
    /**
     * This is cached on the first read of location, and lat and lon are vals, so the cached value
     * always matches them.
     */
    private var loc: Location? = null

    val location: Location
        get() {
            if (loc == null) {
                loc = Location("")
                loc!!.latitude = lat
                loc!!.longitude = lon
            }
            return loc!!
        }

    fun distanceTo(location: Location): Float {
        return location.distanceTo(this.location)
    }

    fun openForPassenger(): Boolean {
        return level >= 0
    }
}
