/*
 * Room queries on the envelope table, which the code reads as one row.
 */
package com.selmemex.ats.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.selmemex.ats.model.EnvelopeData

@Dao
internal interface EnvelopeDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(envelope: EnvelopeData)

    @Update
    suspend fun update(envelope: EnvelopeData)

    /**
     * Returns one row with no ordering, or null when empty.
     */
    @Query("SELECT * FROM envelope LIMIT 1")
    suspend fun findEnvelope(): EnvelopeData?

    @Query("DELETE FROM envelope WHERE envelope.id = :id")
    suspend fun deleteEnvelopeForId(id: Long)

    @Query("DELETE FROM envelope")
    suspend fun deleteAll()
}
