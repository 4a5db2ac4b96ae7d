/*
 * Serializable holder for a bloom filter id, which may be null.
 */
package com.selmemex.ats.model

import kotlinx.serialization.Serializable

@Serializable
data class BloomFilter(
    val id: String?
)
