/*
 * Serializable wrapper holding the list of envelope models in a response.
 */
package com.selmemex.ats.model

import kotlinx.serialization.Serializable

@Serializable
internal data class EnvelopeResponse(
    val envelopes: List<EnvelopeResponseModel>
)
