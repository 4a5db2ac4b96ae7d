package com.selmemex.ats.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON format of the envelope schema, the server response for an envelope
 */
@Serializable
internal data class EnvelopeResponseModel(
    val type: Int?,
    val source: String?,
    val value: String?,
    @SerialName("err")
    val error: String? = null
)
