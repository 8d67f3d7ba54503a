/*
 * Holds one serialized track work and scores how close it is to a location. distanceTo turns
 * hazard, conflict and proximity into one float, where a lower value means more relevant.
 */
package com.obvilio.vonatdroid.ui.trackWorks.json

import android.location.Location
import com.obvilio.vonatdroid.infra.Infra
import kotlin.math.min
import kotlinx.serialization.Serializable

@Serializable
data class TrackWork(
        val orderNoYear: Int, val orderNoNo: Int, val orderNoVer: Int, val state: String,
        val startTime: Long, val endTime: Long, val type: String, val subType: String?,
        val workType: String, val remarks: String?, val flags: Int, val stationTrackWorks: List<StationTrackWork>,
        val lineTrackWorks: List<LineTrackWork>, val key: String
){
    val isDanger get() = workType == "veszélyhelyzet"
    /**
     * Bit value 4 in flags rules out a conflict, whatever the track works say.
     */
    val isConflictingWork get() = when {
        (flags and 4) != 0 -> false
        lineTrackWorks.any { it.trackFlags != 0 } -> true
        stationTrackWorks.any { it.objType == "teljes állomás" } -> true
        else -> false
    }
    /**
     * Stays true until endTime passes, so works already underway still count.
     */
    val isInFuture get() = System.currentTimeMillis() <= endTime

    private fun distanceTo(tafId: Int, location: Location): Float {
        // A TAF id missing from Infra.macroObjects gives Float.MAX_VALUE, so it never wins the
        // minimum.
        return Infra.macroObjects[tafId]?.let { it.distanceTo(location) } ?: Float.MAX_VALUE
    }

    fun distanceTo(location: Location?): Float {
        // Float.MIN_VALUE is the smallest positive float, not a negative number, so a real
        // distance of zero still ranks lower.
        if(isDanger) return Float.MIN_VALUE

        if(location == null){
            // With no location, conflicting works score 0 and all others score 1.
            return if(isConflictingWork) 0F else 1F
        }

        // If both lists are empty, or no TAF id resolves, the result stays Float.MAX_VALUE.
        var minDist = Float.MAX_VALUE

        for(w in stationTrackWorks){
            minDist = min(minDist, distanceTo(w.tafId, location))
        }

        for(w in lineTrackWorks){
            minDist = min(min(minDist, distanceTo(w.startTAFId, location)), distanceTo(w.endTAFId, location))
        }
        return minDist
    }

    companion object {
        const val TAG = "TrackWork"
    }
}
