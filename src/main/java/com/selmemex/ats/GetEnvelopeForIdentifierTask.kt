/*
 * Fetches the envelope for an identifier on the IO dispatcher and always reports back through
 * LRAtsManagerHelper.dispatchGetEnvelopeResult with the caller's lrIdentifierData. A success
 * passes the envelope with a null error, and a failure passes a null envelope with an LRError.
 */
package com.selmemex.ats

import com.selmemex.ats.model.LRIdentifierData
import com.selmemex.ats.util.logD
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.getEnvelopeForIdentifierTask(
    lrIdentifierData: LRIdentifierData,
    identifier: HashMap<String, String?>,
    identifierType: Int
) {
    try {
        val envelope = withContext(Dispatchers.IO) {
            getEnvelopeForIdentifierWorker(identifier, identifierType)
        }
        if (envelope != null) {
            LRAtsManagerHelper.dispatchGetEnvelopeResult(envelope, null, lrIdentifierData)
        } else {
            // A null result from the worker is reported as an error, not as an empty success.
            LRAtsManagerHelper.dispatchGetEnvelopeResult(
                null,
                LRError("Unable to get the envelope for identifier."),
                lrIdentifierData
            )
        }
    } catch (exception: CancellationException) {
        // Cancellation is only logged, so no result is dispatched to the caller.
        logD(this, "Fetching envelope has been canceled.")
    } catch (exception: Exception) {
        LRAtsManagerHelper.dispatchGetEnvelopeResult(
            null,
            LRError("Error occurred while getting the envelope: ${exception.message}"),
            lrIdentifierData
        )
    }
}
