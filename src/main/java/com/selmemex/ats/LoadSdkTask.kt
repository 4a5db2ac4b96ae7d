/*
 * Runs SDK start-up. On the IO dispatcher it reports LOADING, requires a context, fetches
 * configuration and refreshes the envelope and bloom filter helpers, then requires an ATS-enabled
 * country and user consent under the applying legal rule. After callSdkReady, a second IO block
 * picks automatic filter sync, a SHOULD_SYNCHRONIZE event or a SYNC_FULL event. Failures other
 * than cancellation set sdkStatus to ERROR and dispatch a failed result.
 */
package com.selmemex.ats

import com.selmemex.ats.model.LREvent
import com.selmemex.ats.model.SdkStatus
import com.selmemex.ats.util.logD
import com.selmemex.ats.util.logE
import com.selmemex.ats.util.logI
import com.selmemex.ats.util.logW
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.loadSdkTask() {
    try {
        withContext(Dispatchers.IO) {
            LRAtsManagerHelper.dispatchEvent(LREvent.LOADING)
            // The value is discarded; the elvis-throw only checks that a context is set, and a
            // null context takes the IllegalArgumentException path that marks the SDK as errored.
            LRAtsManagerHelper.context ?: throw IllegalArgumentException("Context is null.")
            if (LRAtsManagerHelper.lrConfiguration?.isTestMode == true) {
                logW(
                    this,
                    "\n-------------------\nSDK is in test mode\n-------------------"
                )
            }
            // fetch configuration
            LRAtsManagerHelper.fetchConfiguration()
            logD(
                this,
                "${LRAtsManagerHelper.configurationProvider?.configuration}"
            )
            LRAtsManagerHelper.updateEnvelopeHelpers()
            LRAtsManagerHelper.updateBloomFilterHelpers()

            if (LRAtsManagerHelper.checkIfCountryIsAtsEnabled()) {
                // check which legal rule applies in context of the sdk
                val legalRule = LRAtsManagerHelper.checkWhichLegalRulesApply()
                // The rule is stored before the consent check, so it stays set even when consent
                // is missing and loading fails.
                LRAtsManagerHelper.legalRule = legalRule

                // Check if user has consented under the applying legal rule.
                val hasConsent = LRAtsManagerHelper.hasConsent(legalRule)
                logD(
                    this,
                    "Consent present: $hasConsent"
                )
                if (!hasConsent) {
                    throw IllegalArgumentException("No consent provided by user!")
                }
            } else {
                throw IllegalArgumentException("Device country is not enabled in ATS placement.")
            }
        }
        // Reached only when every check above passed; it runs outside the IO block, on the
        // caller's context.
        LRAtsManagerHelper.callSdkReady()
        withContext(Dispatchers.IO) {
            val needToRefreshBloomFilters = LRAtsManagerHelper.needToRefreshBloomFilters()
            logI(
                this,
                "Should refresh bloom filters: $needToRefreshBloomFilters"
            )
            if (needToRefreshBloomFilters) {
                // sync synchronization filters when is automatic or wait for user to trigger it
                if (LRAtsManagerHelper.configurationProvider?.configuration?.syncConfiguration?.isAutomaticSyncEnabled == true) {
                    // Taken only when the configuration enables automatic sync; a missing
                    // configuration or sync section falls through to the SHOULD_SYNCHRONIZE event.
                    LRAtsManagerHelper.syncFilters(null)
                } else {
                    LRAtsManagerHelper.dispatchEvent(LREvent.SHOULD_SYNCHRONIZE)
                }
            } else {
                // try to full synchronization
                if (!LRAtsManagerHelper.isTestModeActive() && !LRAtsManagerHelper.isApiKeyProvided()) {
                    // This leaves only the IO block, skipping SYNC_FULL when neither test mode nor
                    // an API key is present; the task then ends without any error.
                    return@withContext
                }
                LRAtsManagerHelper.dispatchEvent(LREvent.SYNC_FULL)
            }
        }
    } catch (exception: CancellationException) {
        logD(this, "Fetching configuration has been canceled.")
    } catch (exception: IllegalArgumentException) {
        // The context, country and consent failures thrown above land here; the dispatched message
        // falls back to a generic text when the exception has none.
        logE(this, exception.localizedMessage)
        LRAtsManagerHelper.sdkStatus = SdkStatus.ERROR
        LRAtsManagerHelper.dispatchSdkResult(
            false,
            LRError(exception.localizedMessage ?: "Unknown error occurred!")
        )
    } catch (exception: Exception) {
        logE(this, exception.localizedMessage)
        LRAtsManagerHelper.sdkStatus = SdkStatus.ERROR
        LRAtsManagerHelper.dispatchSdkResult(
            false,
            LRError(exception.localizedMessage ?: "Unknown error occurred!")
        )
    }
}
