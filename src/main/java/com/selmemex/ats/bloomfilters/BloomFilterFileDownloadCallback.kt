package com.selmemex.ats.bloomfilters

/**
 * Told when a bloom filter download ends: the stored file's path on success, else null.
 */
internal fun interface BloomFilterFileDownloadCallback {
    fun onDownloadFinished(success: Boolean, filePath: String?)
}
