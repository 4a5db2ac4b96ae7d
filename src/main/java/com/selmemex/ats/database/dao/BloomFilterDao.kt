/*
 * Room queries on the bloom_filter table, whose rows are read, updated and deleted by dealId.
 */
package com.selmemex.ats.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.selmemex.ats.model.BloomFilterData

@Dao
internal interface BloomFilterDao {
    /**
     * REPLACE overwrites a row whose key already exists instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(bloomFilterData: BloomFilterData)

    /**
     * Changes only the file path; a dealId with no row updates nothing.
     */
    @Query("UPDATE bloom_filter SET filePath = :filePath WHERE bloom_filter.dealId = :id")
    suspend fun update(id: String, filePath: String)

    @Query("SELECT * FROM bloom_filter")
    suspend fun findAll(): List<BloomFilterData>?

    @Query("SELECT * FROM bloom_filter WHERE bloom_filter.dealId = :id")
    suspend fun findBloomFilterForDeal(id: String): BloomFilterData?

    @Query("DELETE FROM bloom_filter WHERE bloom_filter.dealId = :id")
    suspend fun deleteBloomFilterForDeal(id: String)

    @Query("DELETE FROM bloom_filter")
    suspend fun deleteAll()
}
