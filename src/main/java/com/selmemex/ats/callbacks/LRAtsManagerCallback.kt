package com.selmemex.ats.callbacks

import com.selmemex.ats.LRError
import com.selmemex.ats.model.LREvent

/**
 * Interface that retrieve events and errors coming from the LRAtsManager.
 */
interface LRAtsManagerCallback {
    /**
     * Receive all events that are fired by the LRAtsManager.
     */
    fun eventFired(event: LREvent)

    /**
     * This method is called for each error encountered by the LRAtsManager.
     */
    fun didReceiveError(error: LRError)
}
