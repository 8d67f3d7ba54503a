package com.obvilio.vonatdroid.infra

import android.util.Log
import org.osmdroid.util.GeoPoint
import java.util.HashMap

// Lookup of macro objects by id, public-name resolution, and the searches for
// the closest railway and HEV object to a map point.
object Infra {
    val macroObjects = HashMap<Int, MacroObject>()

    fun isForestRailwayStation(id: Int): Boolean {
        return macroObjects[id]?.forest ?: false
    }

    fun getPublicName(id: Int): String {
        var macroObject = macroObjects[id]
        // Ids in the 43xxxxx and 55xxxxx ranges fall back to their counterpart in the other range
        if (macroObject == null && id in 4300000..4399999) {
            // Example: 4312345 % 100000 = 12345, plus 5500000 gives 5512345; the 55 range maps
            // back the same way.
            macroObject = macroObjects[id % 100000 + 5500000]
        }
        if (macroObject == null && id in 5500000..5599999) {
            macroObject = macroObjects[id % 100000 + 4300000]
        }
        // Unknown ids are shown as their own number.
        return macroObject?.publicName ?: id.toString()
    }

    fun getClosestRailwayObject(point: GeoPoint): MacroObject? {
        try {
            var closest: Double = Double.MAX_VALUE
            var ret: MacroObject? = null
            for (tempMacroObject in macroObjects.values) {
                // Objects whose PLC divided by 100000 is 36 (e.g. 3612345) are left to
                // getClosestHEVObject; all others count as railway.
                if (tempMacroObject.PLC / 100_000 != 36) {
                    // Squared difference in degrees, with no square root; it is used only to rank
                    // candidates.
                    val distance = (tempMacroObject.lat - point.latitude) * (tempMacroObject.lat - point.latitude) + (tempMacroObject.lon - point.longitude) * (tempMacroObject.lon - point.longitude)
                    if (distance < closest) {
                        closest = distance
                        ret = tempMacroObject
                    }
                }
            }
            // Null when no object passes the filter, including an empty map.
            return ret
        } catch (e: Exception) {
            Log.e("Infra", null, e)
            return null
        }
    }

    fun getClosestHEVObject(point: GeoPoint): MacroObject? {
        try {
            var closest: Double = Double.MAX_VALUE
            var ret: MacroObject? = null
            for (tempMacroObject in macroObjects.values) {
                if (tempMacroObject.PLC / 100_000 == 36) {
                    val distance = (tempMacroObject.lat - point.latitude) * (tempMacroObject.lat - point.latitude) + (tempMacroObject.lon - point.longitude) * (tempMacroObject.lon - point.longitude)
                    if (distance < closest) {
                        closest = distance
                        ret = tempMacroObject
                    }
                }
            }
            return ret
        } catch (e: Exception) {
            Log.e("Infra", null, e)
            return null
        }
    }

}
