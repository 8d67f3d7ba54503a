/*
 * Middle level pairing an action string with an optional result object.
 */
package com.obvilio.vonatdroid.ui.map.json

data class vp_JSONd(
    val action: String?,
    val result: vp_JSONResult?
)
