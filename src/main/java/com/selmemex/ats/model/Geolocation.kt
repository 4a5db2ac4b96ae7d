/*
 * Serializable country and region pair; both fields are required and non-null, and can be
 * reassigned after decoding.
 */
package com.selmemex.ats.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Geolocation(
    @SerialName("country")
    var country: String,
    @SerialName("region")
    var region: String
)
