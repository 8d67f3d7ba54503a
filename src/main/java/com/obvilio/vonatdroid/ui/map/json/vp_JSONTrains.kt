/*
 * Wraps the train list; both the list and its entries may be null.
 */
package com.obvilio.vonatdroid.ui.map.json

data class vp_JSONTrains(
    val train: List<vp_JSONTrain?>?
)
