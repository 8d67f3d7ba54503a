/*
 * Serializable record of one track work on a named line between a start and end TAF id, with
 * helpers that compare two works by line and endpoints and look up endpoint public names through
 * Infra.
 */
package com.obvilio.vonatdroid.ui.trackWorks.json

import com.obvilio.vonatdroid.infra.Infra
import kotlinx.serialization.Serializable

@Serializable
class LineTrackWork (
    val lineName: String,
    val lineCountryCode: String,
    val startTAFId: Int,
    val endTAFId: Int,
    val track: Int,
    val trackFlags: Int,
    val cantenaryFlags: Int,
    val interlockingFlags: Int,
    val remarks: String?,
){
    /**
     * True when the other work on the same line starts where this one ends, e.g. 5→9 followed by
     * 9→12.
     */
    fun connectsAtEnd(lineTrackWork: LineTrackWork): Boolean {
        return lineTrackWork.lineName == lineName && endTAFId == lineTrackWork.startTAFId;
    }
    /**
     * Direction matters here: 5→9 and 9→5 are not the same section.
     */
    fun sameSection(lineTrackWork: LineTrackWork): Boolean {
        return lineTrackWork.lineName == lineName && endTAFId == lineTrackWork.endTAFId && startTAFId == lineTrackWork.startTAFId;
    }
    val endObjPublicName: String? get() {
        return Infra.getPublicName(endTAFId);
    }

    val startObjPublicName: String? get() {
        return Infra.getPublicName(startTAFId);
    }
}
