package com.selmemex.ats.testmode

import com.selmemex.ats.database.DatabaseManager
import com.selmemex.ats.deal.DealIDProvider

/**
 * The bundled test deal has no bloom_filter row, so its identifier deals are kept in memory
 * instead of the identifier_deal table.
 */
internal class TestModeDealIDProvider(
    private val databaseManager: DatabaseManager?
) : DealIDProvider(databaseManager) {

  private val identifierDeals = HashMap<Long, List<String>>()

  override suspend fun getCachedDealIDsForUser(sha256: String?, sha1: String?): List<String>? {
    return databaseManager?.getIdentifierId(sha1, sha256)?.let { identifierDeals[it] }
  }

  override suspend fun saveIdentifierDeals(userID: Long, dealIDs: List<String>?) {
    dealIDs?.let { identifierDeals[userID] = it }
  }
}
