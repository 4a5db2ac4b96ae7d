/*
 * Looks up deal IDs for a hashed identifier and reports them through dispatchGenerateDealIDResult,
 * always keyed by the same hash. It skips the work if a request is already pending for that hash.
 * It prefers cached IDs and falls back to a network load on the IO dispatcher. It then takes a
 * status from the bloom filter provider, which depends on whether there is internet.
 */
package com.selmemex.ats

import com.selmemex.ats.callbacks.LRDealIDCallback
import com.selmemex.ats.model.DealIDResult
import com.selmemex.ats.model.LRDealIdentifier
import com.selmemex.ats.model.LREvent
import com.selmemex.ats.util.logD
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun LRAtsManagerHelper.getDealIDsTask(
    id: LRDealIdentifier,
    callback: LRDealIDCallback
) {
    coroutineScope {
        try {
            // A null hash becomes an empty string, which is then used as the key for the duplicate
            // check, the cache, the network load and the dispatch.
            val sha256Identifier = id.sha256.orEmpty()
            if (isDealIDAlreadyRequestedForIdentifier(
                    sha256Identifier,
                    callback
                )
            ) {
                // The callback is passed to the check, and when the check returns true this task
                // ends without dispatching anything itself.
                return@coroutineScope
            }

            val segments = arrayListOf<String>()
            dealIDProvider?.getCachedDealIDsForUser(sha256Identifier)?.let {
                segments.addAll(it)
            }

            bloomFilterProvider?.removeExpiredBloomFilters()
            // The network is only queried when the cache provider is absent or returns no IDs.
            if (segments.isEmpty()) {
                try {
                    withContext(Dispatchers.IO) {
                        segments.addAll(loadDealIDsFromNetwork(sha256Identifier))
                    }
                } catch (e: Exception) {
                    // A network failure is reported as an error with no status, and the shared
                    // dealIDStatus is left unchanged.
                    dispatchGenerateDealIDResult(
                        null,
                        LRError("Error occurred while getting the dealID list: ${e.message}"),
                        sha256Identifier
                    )
                    return@coroutineScope
                }
            }
            val state =
                if (networkHandler?.hasInternet() == true) {
                    bloomFilterProvider?.removeNonExistingBloomFilters()
                    if (needToRefreshBloomFilters()) {
                        if (configurationProvider?.configuration?.syncConfiguration?.isAutomaticSyncEnabled == true) {
                            // The sync runs as a child of coroutineScope, so this function does
                            // not return until it finishes, while the status below is read without
                            // waiting for it.
                            launch {
                                launchSyncFilters()
                            }
                        } else {
                            dispatchEvent(LREvent.SHOULD_SYNCHRONIZE)
                        }
                    }
                    bloomFilterProvider?.getDealIDStatus(false)
                } else {
                    bloomFilterProvider?.getDealIDStatus(true)
                }
            // The status is kept in the helper's shared field before the result built from it is
            // dispatched.
            dealIDStatus = state
            val dealIDResult = DealIDResult(segments, dealIDStatus)
            dispatchGenerateDealIDResult(dealIDResult, null, sha256Identifier)
        } catch (e: CancellationException) {
            logD("Generating dealIDs has been canceled.")
            dispatchGenerateDealIDResult(
                null,
                LRError("Generating dealIDs has been canceled."),
                id.sha256.orEmpty()
            )
        }
    }
}
