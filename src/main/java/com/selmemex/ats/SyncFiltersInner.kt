/*
 * Performs one bloom filter sync: it removes expired filters, loads active deals, stops with an
 * error when there is no internet, then acts on the deal ID status reported by the bloom filter
 * provider. Failure paths set syncFiltersStatus to ERROR, send an error result and a SYNC_ERROR
 * event, and return early. Other paths fall through to store the deal ID status and send the
 * current sync status as a success result.
 */
package com.selmemex.ats

import com.selmemex.ats.callbacks.LRBloomFilterSyncCallback
import com.selmemex.ats.model.BloomFilterSyncStatus
import com.selmemex.ats.model.DealIDStatus
import com.selmemex.ats.model.LREvent
import com.selmemex.ats.util.logD
import com.selmemex.ats.util.logE
import com.selmemex.ats.util.logI
import kotlinx.coroutines.CoroutineScope

/**
 * Synchronize bloom filters.
 * @param callback Optional.
 */
internal suspend fun CoroutineScope.syncFiltersInner(callback: LRBloomFilterSyncCallback?) {
    logD("Sync of the bloom filters started...")

    LRAtsManagerHelper.bloomFilterProvider?.removeExpiredBloomFilters()
    // The active deals are loaded for every sync, so the steps below see the current list.
    LRAtsManagerHelper.bloomFilterProvider?.getActiveDealIds()

    // A missing network handler gives null, which is not true, so it also counts as having no
    // internet.
    if (LRAtsManagerHelper.networkHandler?.hasInternet() != true) {
        LRAtsManagerHelper.syncFiltersStatus = BloomFilterSyncStatus.ERROR
        val error = "Unable to sync bloom filters. No internet connection."
        logE(error)
        LRAtsManagerHelper.dispatchSyncFiltersResult(null, LRError(error))
        LRAtsManagerHelper.dispatchEvent(LREvent.SYNC_ERROR)
        return
    }

    val dealIDStatus = LRAtsManagerHelper.bloomFilterProvider?.getDealIDStatus(LRAtsManagerHelper.networkHandler?.hasInternet() == false)
    when (dealIDStatus) {
        DealIDStatus.OFFLINE -> {
            LRAtsManagerHelper.syncFiltersStatus = BloomFilterSyncStatus.ERROR
            val error = "Failed to sync bloom filters. No internet connection."
            logE(error)
            LRAtsManagerHelper.dispatchSyncFiltersResult(null, LRError(error))
            LRAtsManagerHelper.dispatchEvent(LREvent.SYNC_ERROR)
            return
        }
        DealIDStatus.ERROR -> {
            // A previously stored status makes ERROR a failure; when none is stored, as after a
            // reset, filters are downloaded anyway.
            if (LRAtsManagerHelper.dealIDStatus != null) {
                LRAtsManagerHelper.syncFiltersStatus = BloomFilterSyncStatus.ERROR
                val error = "Failed to sync bloom filters."
                logE(error)
                LRAtsManagerHelper.dispatchSyncFiltersResult(null, LRError(error))
                LRAtsManagerHelper.dispatchEvent(LREvent.SYNC_ERROR)
                return
            } else {
                LRAtsManagerHelper.bloomFilterProvider?.downloadBloomFilters()
                LRAtsManagerHelper.dealIDStatus = LRAtsManagerHelper.checkIfDealIdStatusChanged()
            }
        }
        // FULL downloads nothing; only the sync status and the event are updated.
        DealIDStatus.FULL -> {
            LRAtsManagerHelper.syncFiltersStatus = BloomFilterSyncStatus.FULL
            LRAtsManagerHelper.dispatchEvent(LREvent.SYNC_FULL)
        }
        else -> {
            // A null status, or any status not handled above, downloads the filters.
            LRAtsManagerHelper.bloomFilterProvider?.downloadBloomFilters()
            LRAtsManagerHelper.dealIDStatus = LRAtsManagerHelper.checkIfDealIdStatusChanged()
        }
    }
    LRAtsManagerHelper.dealIDStatus = dealIDStatus
    logI("Bloom filter sync status: ${LRAtsManagerHelper.syncFiltersStatus}")

    // syncFiltersStatus is not set on the download paths here, so the result reports whatever
    // value it already holds.
    LRAtsManagerHelper.dispatchSyncFiltersResult(LRAtsManagerHelper.syncFiltersStatus, null)
}
