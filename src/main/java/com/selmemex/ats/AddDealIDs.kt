package com.selmemex.ats

import com.selmemex.ats.model.Identifier

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * dealIDs is filled before returning; only persistence runs in the returned Job.
 */
internal suspend fun CoroutineScope.addDealIDs(emailHash: String, dealIDs: MutableList<String>): Job {
    // Entries with an empty dealId are dropped; null when no provider is set.
    val usersBloomFilters = LRAtsManagerHelper.bloomFilterProvider?.getBloomFilterDataForUser(emailHash)?.filter { it.dealId.isNotEmpty() }

    if (usersBloomFilters != null) {
        dealIDs.addAll(usersBloomFilters.map { it.dealId })
    }

    // Persisting the identifier and its deals runs in the background
    return this.launch {
        var identifierId = LRAtsManagerHelper.databaseManager?.getIdentifierId(null, emailHash)
        // For an unknown hash, store a new identifier and use its id.
        if (identifierId == null) {
            identifierId = LRAtsManagerHelper.databaseManager?.saveIdentifier(Identifier(null, emailHash, null, null, null, 0, 1))
        }

        if (identifierId != null) {
            LRAtsManagerHelper.dealIDProvider?.saveIdentifierDeals(identifierId, usersBloomFilters?.map { it.dealId })
        }
    }
}

/**
 * Returns the deal IDs whose bloom filters hold the hash, once [addDealIDs] has stored them.
 */
internal suspend fun loadDealIDsFromNetwork(sha256: String): List<String> = coroutineScope {
    mutableListOf<String>().also { addDealIDs(sha256, it) }
}
