/*
 * Room queries that store identifiers and look up a stored identifier's userId by its SHA-256
 * hash.
 */
package com.selmemex.ats.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.selmemex.ats.model.Identifier

@Dao
internal interface IdentifierDao {
    /**
     * Returns the row id of the inserted or replacing row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(identifierData: Identifier): Long

    @Query("SELECT userId FROM identifier WHERE identifier.sha256 = :sha256")
    suspend fun findIdentifierIdByHash(sha256: String?): Long?

    @Query("DELETE FROM identifier")
    suspend fun deleteAll()
}
