/*
 * Returns the SDK to its uninitialized state: coroutines are cancelled first, then shared state is
 * cleared, stored data and providers are reset, and a RESET event is dispatched.
 */
package com.selmemex.ats

import com.selmemex.ats.model.LREvent
import com.selmemex.ats.model.SdkStatus
import com.selmemex.ats.util.logW
import kotlinx.coroutines.CoroutineScope

/**
 * Reset the SDK state and delete stored data.
 */
internal suspend fun CoroutineScope.resetSdkTask() {
    LRAtsManagerHelper.cancelCoroutines()
    LRAtsManagerHelper.sdkStatus = SdkStatus.NOT_INITIALIZED
    LRAtsManagerHelper.legalRule = null
    // With this cleared, the next sync that gets DealIDStatus.ERROR downloads filters instead of
    // failing.
    LRAtsManagerHelper.dealIDStatus = null
    LRAtsManagerHelper.hasConsentForNoLegislation = false
    LRAtsManagerHelper.deleteSDKData()

    LRAtsManagerHelper.resetProviders()

    LRAtsManagerHelper.dispatchEvent(LREvent.RESET)
    logW("LRAts SDK has been reset. Please initialize it in order to start using it again.")
}
