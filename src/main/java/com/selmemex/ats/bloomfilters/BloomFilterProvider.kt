/*
 * Keeps a local cache of per-deal Bloom filters in step with the active filter list the network
 * provider reports, and answers status and membership questions from that cache.
 * downloadBloomFilters compares versions, removes stale rows and files, and saves fresh metadata
 * first. The file path is filled in only when the download callback reports success, and at that
 * point stored identifiers are tested against the new filter to save or delete identifier-deal
 * links. The status methods build on areNewBloomFiltersAvailable, which returns null when the
 * active list is unknown, and the cleanup methods delete rows and files for inactive or expired
 * deals.
 */
package com.selmemex.ats.bloomfilters

import com.selmemex.ats.model.BloomFilterData
import com.selmemex.ats.model.BloomFilterResponse
import com.selmemex.ats.model.BloomFilterSyncStatus
import com.selmemex.ats.model.DealIDStatus
import com.selmemex.ats.model.Identifier
import com.selmemex.ats.model.IdentifierDeal
import com.selmemex.ats.storage.ConfigurationStorage
import com.selmemex.identity.bloom.BloomFilterActual
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Every dependency is nullable and used only through safe calls, so a null one turns the steps
 * that need it into no-ops.
 */
internal open class BloomFilterProvider(
    val bloomFilterNetworkProvider: BloomFilterNetworkProvider?,
    val bloomFilterCache: BloomFilterCache?,
    val configurationStorage: ConfigurationStorage?
) {
    /**
     * Returns early unless some active filter is missing from the cache or has a different
     * version; a null active list also returns.
     */
    open suspend fun downloadBloomFilters() {
        val activeBloomFilters = bloomFilterNetworkProvider?.activeBloomFilters
        val areNewBloomFiltersAvailable = areNewBloomFiltersAvailable(activeBloomFilters)
        if (areNewBloomFiltersAvailable != true) return

        // Read once before the loop and shared by every download callback started below.
        val identifiers = bloomFilterCache?.getAllIdentifiersThatHaveDeal()?.filterNotNull()

        activeBloomFilters?.forEach { bloomFilterMetadata ->
            val cachedBloomFilter =
                getAllBloomFilters()?.firstOrNull { it.dealId == bloomFilterMetadata.dealId }
            // A matching version is skipped: cached version 3 with active version 3 is left alone,
            // while active version 4 replaces it.
            if (cachedBloomFilter != null && cachedBloomFilter.version == bloomFilterMetadata.version) return@forEach

            // The old row and its file go before the new metadata is saved, so the row saved below
            // takes its place.
            cachedBloomFilter?.let {
                bloomFilterCache?.deleteBloomFilterForDeal(it.dealId)
                configurationStorage?.deleteFile(it.filePath)
            }

            // cached dates are kept in milliseconds
            val bloomFilterData = BloomFilterData(
                bloomFilterMetadata.dealId ?: "",
                filePath = null,
                dealName = bloomFilterMetadata.dealName,
                status = bloomFilterMetadata.status,
                version = bloomFilterMetadata.version,
                expiryDate = bloomFilterMetadata.expiryDate?.times(1000),
                salt = bloomFilterMetadata.salt,
                inputSize = bloomFilterMetadata.inputSize,
                sizeInBytes = bloomFilterMetadata.sizeInBytes,
                dateCreated = bloomFilterMetadata.dateCreated?.times(1000),
                accuracy = bloomFilterMetadata.accuracy,
                creator = bloomFilterMetadata.creator
            )

            // Saved with a null filePath, which updateBloomFilter fills in after a successful
            // download. Times are multiplied by 1000, so 90 becomes 90000, to match the
            // milliseconds compared in removeExpiredBloomFilters.
            bloomFilterCache?.saveBloomFilter(bloomFilterData)

            val callback = BloomFilterFileDownloadCallback { success, filePath ->
                onBloomFilterDownloaded(bloomFilterMetadata.dealId, success, filePath, identifiers)
            }
            // The result arrives only through the callback; the loop goes on to the next deal
            // without waiting for it.
            bloomFilterNetworkProvider?.downloadFile(
                "https://api.filters.example/bloom-filters-mobile/bloom-filter-binary/${bloomFilterMetadata.dealName}",
                callback
            )
        }
    }

    /**
     * The order of cases decides the result: offline wins even with a full cache; an unknown
     * active list, or new filters with an empty cache, gives ERROR; no new filters gives FULL; new
     * filters alongside some cache give PARTIAL.
     */
    open suspend fun getDealIDStatus(isOffline: Boolean): DealIDStatus {
        val areNewBloomFiltersAvailable =
            areNewBloomFiltersAvailable(bloomFilterNetworkProvider?.activeBloomFilters)
        val cachedBloomFilters = getAllBloomFilters()

        return when {
            isOffline -> DealIDStatus.OFFLINE
            areNewBloomFiltersAvailable == null || (cachedBloomFilters.isNullOrEmpty() && areNewBloomFiltersAvailable) -> DealIDStatus.ERROR
            areNewBloomFiltersAvailable == false -> DealIDStatus.FULL
            else -> DealIDStatus.PARTIAL
        }
    }

    open suspend fun getActiveDealIds(): List<String>? {
        // Uses getActiveBloomFiltersData rather than the activeBloomFilters property, and drops
        // null and blank IDs.
        return bloomFilterNetworkProvider?.getActiveBloomFiltersData()?.mapNotNull { it.dealId }
            ?.filter {
                it.isNotBlank()
            }
    }

    open suspend fun getAllBloomFilters(): List<BloomFilterData>? {
        // Null entries are dropped; the result is null only when there is no cache.
        return bloomFilterCache?.getAllBloomFilters()?.filterNotNull()
    }

    open suspend fun getBloomFilterSyncStatus(isOffline: Boolean): BloomFilterSyncStatus {
        val areNewBloomFiltersAvailable =
            areNewBloomFiltersAvailable(bloomFilterNetworkProvider?.activeBloomFilters)
        val cachedBloomFilters = getAllBloomFilters()
        val cachedDealIDs = getDealIDsFromCachedBloomFilters()
        val bloomFilters = bloomFilterNetworkProvider?.activeBloomFilters
        val dealIDs = bloomFilters?.map { it.dealId }

        return when {
            // Unlike getDealIDStatus, offline here maps to ERROR rather than a separate state.
            isOffline -> BloomFilterSyncStatus.ERROR
            areNewBloomFiltersAvailable == null || (cachedBloomFilters.isNullOrEmpty() && areNewBloomFiltersAvailable) -> BloomFilterSyncStatus.ERROR
            areNewBloomFiltersAvailable -> BloomFilterSyncStatus.PARTIAL
            // Even with no new versions, a cached deal that is no longer active gives PARTIAL:
            // cached [A, B] with active [A] stays PARTIAL until removeNonExistingBloomFilters
            // deletes B.
            dealIDs != null && !dealIDs.containsAll(cachedDealIDs) -> BloomFilterSyncStatus.PARTIAL
            else -> BloomFilterSyncStatus.FULL
        }
    }

    /**
     * Null input gives null, and an empty list gives false. Otherwise the result is true when any
     * active entry has no cached row with its dealId or has a different version.
     */
    open suspend fun areNewBloomFiltersAvailable(activeDeals: List<BloomFilterResponse?>?): Boolean? {
        return if (activeDeals == null) {
            null
        } else {
            val allBloomFilters = getAllBloomFilters()
            activeDeals.any { bloomFilter ->
                val cachedFilter =
                    allBloomFilters?.firstOrNull { it.dealId == bloomFilter?.dealId }
                cachedFilter == null || cachedFilter.version != bloomFilter?.version
            }
        }
    }

    private fun onBloomFilterDownloaded(
        dealId: String?,
        success: Boolean,
        filePath: String?,
        identifiers: List<Identifier>?
    ) {
        // Runs in a new IO scope, so the callback returns at once and the work is not bound to the
        // coroutine of downloadBloomFilters.
        CoroutineScope(Dispatchers.IO).launch {
            if (success) {
                bloomFilterCache?.updateBloomFilter(dealId ?: "", filePath ?: "")
                updateCachedDeals(identifiers, dealId, filePath)
            } else {
                // Deleting the metadata saved before the download makes the deal count as new
                // again on the next check.
                bloomFilterCache?.deleteBloomFilterForDeal(dealId ?: "")
            }
        }
    }

    private suspend fun updateCachedDeals(
        identifiers: List<Identifier>?,
        dealId: String?,
        filePath: String?
    ) {
        // Returns without changes when there are no identifiers, the dealId is blank, the path is
        // null or the file is missing.
        if (identifiers.isNullOrEmpty() || dealId.isNullOrBlank()) return

        val file = filePath?.let { File(it) } ?: return
        if (!file.exists()) return

        val bloomFilterData = bloomFilterCache?.getBloomFilterForDeal(dealId)
        // Rebuilt from the file bytes plus the salt, inputSize and accuracy cached with the deal's
        // metadata.
        val bloomFilter = BloomFilterActual(
            file.readBytes(),
            bloomFilterData?.salt ?: "",
            bloomFilterData?.inputSize ?: 0,
            bloomFilterData?.accuracy ?: 0.0
        )

        identifiers.forEach { identifier ->
            if (identifier.sha256?.let { bloomFilter.exists(it) } == true) {
                bloomFilterCache?.databaseManager?.saveIdentifierDeal(
                    IdentifierDeal(identifier.userId, dealId)
                )
            } else {
                bloomFilterCache?.databaseManager?.deleteIdentifierDeal(
                    identifier.userId,
                    dealId
                )
            }
        }
    }

    suspend fun removeNonExistingBloomFilters() {
        // Deletes nothing when either the active list or the cache is unavailable.
        val activeDealIds =
            bloomFilterNetworkProvider?.activeBloomFilters?.map { it.dealId } ?: return
        val allStoredBloomFilters = getAllBloomFilters() ?: return
        allStoredBloomFilters.filter { it.dealId !in activeDealIds }.forEach { bloomFilter ->
            deleteBloomFilterForDeal(bloomFilter.dealId)
            configurationStorage?.deleteFile(bloomFilter.filePath)
        }
    }

    suspend fun removeExpiredBloomFilters() {
        val currentDate: Long = Calendar.getInstance().timeInMillis
        val allStoredBloomFilters = getAllBloomFilters() ?: return
        allStoredBloomFilters.forEach { bloomFilter ->
            val expiryDate = bloomFilter.expiryDate
            // Both values are in milliseconds; a filter with no expiry date is never removed here.
            if (expiryDate != null && currentDate > expiryDate) {
                deleteBloomFilterForDeal(bloomFilter.dealId)
                configurationStorage?.deleteFile(bloomFilter.filePath)
            }
        }
    }

    suspend fun deleteBloomFilterForDeal(dealID: String) {
        bloomFilterCache?.deleteBloomFilterForDeal(dealID)
    }

    suspend fun getDealIDsFromCachedBloomFilters(): List<String> {
        val dealIDs = mutableListOf<String>()
        getAllBloomFilters()?.forEach {
            dealIDs.add(it.dealId)
        }
        return dealIDs
    }

    /**
     * Returns each cached filter whose file exists and reports userID as a member. Filters without
     * a path or file are skipped, and every call reads each file again from disk.
     */
    suspend fun getBloomFilterDataForUser(userID: String): List<BloomFilterData> {
        val allBloomFilterData = mutableListOf<BloomFilterData>()

        getAllBloomFilters()?.forEach { bloomFilterData ->
            val file = bloomFilterData.filePath?.let { File(it) }
            if (file != null && file.exists()) {
                val bloomFilter = BloomFilterActual(
                    file.readBytes(),
                    bloomFilterData.salt ?: "",
                    bloomFilterData.inputSize ?: 0,
                    bloomFilterData.accuracy ?: 0.0
                )

                // The filter is checked with the raw userID here, the sha256 that updateCachedDeals
                // checks for each stored identifier.
                val exists = bloomFilter.exists(userID)
                if (exists) {
                    allBloomFilterData.add(bloomFilterData)
                }
            }
        }
        return allBloomFilterData.toList()
    }
}
