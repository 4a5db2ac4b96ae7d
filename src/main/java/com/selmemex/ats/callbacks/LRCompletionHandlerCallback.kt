package com.selmemex.ats.callbacks

import com.selmemex.ats.LRError

/**
 * Answers an initialization: true when the SDK is ready, else false with the error.
 */
fun interface LRCompletionHandlerCallback {
    fun invoke(success: Boolean, error: LRError?)
}
