/*
 * Serializable holder of optional expiration and minimum refresh times.
 */
package com.selmemex.ats.model

import kotlinx.serialization.Serializable

@Serializable
internal data class EnvelopeConfiguration(
    val expirationTime: Long?,
    val minimumRefreshTime: Long?,
)
