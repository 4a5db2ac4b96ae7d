/*
 * Serializable pair of nullable deal ID strings and their status.
 */
package com.selmemex.ats.model

import kotlinx.serialization.Serializable

@Serializable
data class DealIDResult(
    val dealIDList: List<String>?,
    val status: DealIDStatus?
)
