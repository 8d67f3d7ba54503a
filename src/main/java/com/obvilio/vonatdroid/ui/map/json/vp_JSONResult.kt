/*
 * Result level holding an optional trains container and a package type string.
 */
package com.obvilio.vonatdroid.ui.map.json

data class vp_JSONResult(
    val trains: vp_JSONTrains?,
    val PackageType: String?
)
