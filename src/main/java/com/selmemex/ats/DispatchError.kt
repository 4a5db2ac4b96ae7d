package com.selmemex.ats

/**
 * The error is dropped when no sdkEventsCallback is registered.
 */
internal fun dispatchError(error: LRError) {
    LRAtsManagerHelper.sdkEventsCallback?.didReceiveError(error)
}
