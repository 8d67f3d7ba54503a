/*
 * Serializable holder for an optional numeric error code and message.
 */
package com.obvilio.vonatdroid.ui.trackWorks.json

import kotlinx.serialization.Serializable

@Serializable
data class Error(
    val errorCode: Int?,
    val message: String?
)
