package com.selmemex.ats.model

/**
 * Outcome of a bloom filter synchronization.
 */
enum class BloomFilterSyncStatus {
    /**
     * Every active deal has its filter stored
     */
    FULL,
    /**
     * Some active deals have no current filter stored
     */
    PARTIAL,
    /**
     * The sync failed
     */
    ERROR
}
