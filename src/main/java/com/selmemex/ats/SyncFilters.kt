/*
 * Runs the bloom filter sync on the IO dispatcher. Any exception thrown during the sync is turned
 * into a failed result, sent through dispatchSyncFiltersResult.
 */
package com.selmemex.ats

import com.selmemex.ats.callbacks.LRBloomFilterSyncCallback
import com.selmemex.ats.model.BloomFilterSyncStatus
import com.selmemex.ats.model.LREvent
import com.selmemex.ats.util.logD
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Synchronize bloom filters on the IO dispatcher.
 * @param callback Optional, passed on to the inner sync.
 */
internal suspend fun CoroutineScope.syncFiltersTask(callback: LRBloomFilterSyncCallback?) {
    try {
        withContext(Dispatchers.IO) {
            syncFiltersInner(callback)
        }
    } catch (c: CancellationException) {
        // Cancellation sends an error result but leaves syncFiltersStatus unchanged and dispatches
        // no SYNC_ERROR event.
        logD("Bloom filter sync has been canceled.")
        LRAtsManagerHelper.dispatchSyncFiltersResult(null, LRError("Error occurred while trying to sync bloom filters: ${c.message}"))
    } catch (e: Exception) {
        // This branch comes after the cancellation branch because CancellationException is also an
        // Exception. Other failures set the status to ERROR and dispatch SYNC_ERROR.
        LRAtsManagerHelper.syncFiltersStatus = BloomFilterSyncStatus.ERROR
        LRAtsManagerHelper.dispatchSyncFiltersResult(null, LRError("Error occurred while trying to sync bloom filters: ${e.message}"))
        LRAtsManagerHelper.dispatchEvent(LREvent.SYNC_ERROR)
    }
}
