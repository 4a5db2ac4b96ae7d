package com.selmemex.ats.callbacks

import com.selmemex.ats.LRError
import com.selmemex.ats.model.DealIDResult

/**
 * Answers a deal IDs request with the result, or with the error.
 */
fun interface LRDealIDCallback {
    fun invoke(dealIDResult: DealIDResult?, error: LRError?)
}
