/*
 * Top of the nested model, wrapping one optional vp_JSONd value.
 */
package com.obvilio.vonatdroid.ui.map.json

data class vp_JSONRoot(
    val d: vp_JSONd?
)
