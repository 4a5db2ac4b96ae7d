/*
 * Passes the event to the registered events callback; with no callback set, nothing happens.
 */
package com.selmemex.ats

import com.selmemex.ats.model.LREvent

internal fun dispatchEventTask(event: LREvent) {
    LRAtsManagerHelper.sdkEventsCallback?.eventFired(event)
}
