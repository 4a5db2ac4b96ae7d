/*
 * Forwards each bloom filter save, update, lookup and delete to the database manager; when that
 * manager is null, writes do nothing and reads return null.
 */
package com.selmemex.ats.bloomfilters

import com.selmemex.ats.database.DatabaseManager
import com.selmemex.ats.model.BloomFilterData
import com.selmemex.ats.model.Identifier

/**
 * A null manager is accepted, so callers must treat null results as "no data".
 */
internal class BloomFilterCache(val databaseManager: DatabaseManager?) {

    suspend fun saveBloomFilter(bloomFilterData: BloomFilterData) {
        databaseManager?.saveBloomFilter(bloomFilterData)
    }

    suspend fun updateBloomFilter(id: String, filePath: String) {
        databaseManager?.updateBloomFilter(id, filePath)
    }

    suspend fun getAllBloomFilters(): List<BloomFilterData?>? {
        return databaseManager?.getAllBloomFilters()
    }

    suspend fun getBloomFilterForDeal(dealID: String): BloomFilterData? {
        return databaseManager?.getBloomFilterForDeal(dealID)
    }

    /**
     * Returns the database's unique identifiers.
     */
    suspend fun getAllIdentifiersThatHaveDeal(): List<Identifier?>? {
        return databaseManager?.getUniqueIdentifiers()
    }

    suspend fun deleteBloomFilterForDeal(dealID: String) {
        databaseManager?.deleteBloomFilterForDeal(dealID)
    }
}
