package com.selmemex.ats.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A deal's bloom filter as cached on the device. Dates are kept in milliseconds; filePath stays
 * null until the filter file has been downloaded.
 */
@Entity(tableName = "bloom_filter")
data class BloomFilterData(
    @PrimaryKey
    val dealId: String,
    val filePath: String? = null,
    val dealName: String? = null,
    val status: String? = null,
    val version: Int? = null,
    val expiryDate: Long? = null,
    val salt: String? = null,
    val inputSize: Int? = null,
    val sizeInBytes: Long? = null,
    val dateCreated: Long? = null,
    val accuracy: Double? = null,
    val creator: String? = null
)
