package com.selmemex.ats.callbacks

import com.selmemex.ats.LRError
import com.selmemex.ats.model.BloomFilterSyncStatus

/**
 * Answers a bloom filter sync with its status, or with the error.
 */
fun interface LRBloomFilterSyncCallback {
    fun invoke(status: BloomFilterSyncStatus?, error: LRError?)
}
