/*
 * Serializable country and state targeting choices; each field defaults to null, so keys absent
 * from the input decode as null.
 */
package com.selmemex.ats.model

import kotlinx.serialization.Serializable

@Serializable
data class GeoTargeting(
    val allCountries: Boolean? = null,
    val allStates: Boolean? = null,
    val countries: List<String>? = null,
    val states: List<String>? = null,
    val includeSelection: Boolean?= null
)
