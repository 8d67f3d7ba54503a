/*
 * Holds one serializable record with an integer id, object type, nullable name and remarks, and
 * three integer flag fields.
 */
package com.obvilio.vonatdroid.ui.trackWorks.json

import kotlinx.serialization.Serializable

@Serializable
data class StationTrackWork(
    val tafId: Int,
    val objType: String,
    val objName: String?,
    val remarks: String?,
    val trackFlags: Int,
    val cantenaryFlags: Int,
    val interlockingFlags: Int
)
