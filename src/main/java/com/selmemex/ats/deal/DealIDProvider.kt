package com.selmemex.ats.deal

import com.selmemex.ats.database.DatabaseManager
import com.selmemex.ats.model.IdentifierDeal

internal open class DealIDProvider(
    private val databaseManager: DatabaseManager?
) {

    /**
     * Returns the cached deal ids for this user, or null if no database has been configured.
     */
    open suspend fun getCachedDealIDsForUser(
        sha256: String?,
        sha1: String? = null,
    ): List<String>? {
        return databaseManager?.getDealIDsForUser(
            sha256 = sha256,
            sha1 = sha1,
        )
    }

    /**
     * Save a list of deal IDs associated to the userID.
     */
    open suspend fun saveIdentifierDeals(
        userID: Long,
        dealIDs: List<String>?,
    ) {
        // Null deal IDs or a missing database make this a no-op; an empty list still reaches the
        // database as an empty save.
        if (dealIDs != null && databaseManager != null) {
            val identifierDeals: MutableList<IdentifierDeal> = ArrayList(dealIDs.size)
            // Each deal ID becomes its own entry paired with userID, so duplicate IDs are kept as
            // duplicate entries.
            for (dealID: String in dealIDs) {
                identifierDeals.add(IdentifierDeal(userID, dealID))
            }
            databaseManager.saveIdentifierDeal(identifierDeals)
        }
    }
}
