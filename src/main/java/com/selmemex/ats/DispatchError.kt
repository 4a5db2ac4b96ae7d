/*
 * Passes the error to the registered events callback, or drops it if none is set.
 */
package com.selmemex.ats

internal fun dispatchErrorTask(error: LRError) {
    LRAtsManagerHelper.sdkEventsCallback?.didReceiveError(error)
}
