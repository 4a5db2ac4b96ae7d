package com.selmemex.ats.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization fills any absent key with it: pId becomes
 * 0, isPlacementApproved becomes true, and the rest become null.
 */
@Serializable
internal data class Configuration(
    val pId: Int? = 0,
    val preferredATS: AtsType? = null,
    val syncConfiguration: SyncConfiguration? = null,
    val geoTargeting: Legislation? = null,
    val envelope: EnvelopeConfiguration? = null,
    val atsEnabledCountries: List<String>? = null,
    val isLoggingEnabled: Boolean? = null,
    val isPlacementApproved: Boolean? = true, // by default placement is approved
)
