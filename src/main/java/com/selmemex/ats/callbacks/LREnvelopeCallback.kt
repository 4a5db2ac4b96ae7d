package com.selmemex.ats.callbacks

import com.selmemex.ats.LRError
import com.selmemex.ats.model.Envelope

/**
 * Answers an envelope request with the envelope, or with the error.
 */
fun interface LREnvelopeCallback {
    fun invoke(envelope: Envelope?, error: LRError?)
}
