/*
 * Room queries linking identifiers to deals in identifier_deal and reading identifiers together
 * with their deals through IdentifierWithDeals.
 */
package com.selmemex.ats.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

import com.selmemex.ats.model.IdentifierDeal
import com.selmemex.ats.model.IdentifierWithDeals

@Dao
internal interface IdentifierDealDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(identifierDeal: IdentifierDeal): Long

    /**
     * Inserts the whole list and returns one row id per element, in the same order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(identifierDeal: List<IdentifierDeal>): List<Long>

    @Transaction
    @Query("SELECT userId FROM identifier WHERE userId = :userID")
    suspend fun findDealsForUser(userID: Long): IdentifierWithDeals

    /**
     * Only identifiers with at least one identifier_deal row are returned.
     */
    @Query("SELECT * FROM identifier WHERE userId IN (SELECT userId FROM identifier_deal)")
    suspend fun findUniqueIdentifiers(): List<IdentifierWithDeals>

    @Query("DELETE FROM identifier_deal WHERE identifier_deal.userId = :userID AND identifier_deal.dealId = :dealID")
    suspend fun deleteIdentifierDeal(userID: Long, dealID: String)

    @Query("DELETE FROM identifier_deal")
    suspend fun deleteAll()
}
