/*
 * Mutable holder of three optional envelope strings, all defaulting to null.
 */
package com.selmemex.ats.model

data class Envelope(
    var envelope: String? = null,
    var envelope24: String? = null,
    var envelope25: String? = null
)
