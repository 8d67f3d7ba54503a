/*
 * Serializable status made of a nullable success string and a nullable Error list.
 */
package com.obvilio.vonatdroid.ui.trackWorks.json

import kotlinx.serialization.Serializable

@Serializable
data class ServletResult(
    val success: String?,
    val errors: List<Error>?
)
