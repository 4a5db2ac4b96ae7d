/*
 * Holds a Bloom filter's deal, marketer, sizing, hash count, salt and timestamp fields as one
 * kotlinx-serializable value.
 */
package com.selmemex.ats.model

import kotlinx.serialization.Serializable

/**
 * Every property is nullable without a default, so an explicit JSON null decodes for any field.
 */
@Serializable
data class BloomFilterResponse(
    val dealId: String?,
    val dealName: String?,
    val marketerName: String?,
    val marketerEmail: String?,
    val status: String?,
    val version: Int?,
    val inputSize: Int?,
    val sizeInBytes: Long?,
    val dateCreated: Long?,
    val expiryDate: Long?,
    val hashCount: Int?,
    val salt: String?,
    val creator: String?,
    val accuracy: Double?
)
