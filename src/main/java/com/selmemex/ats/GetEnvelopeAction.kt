/*
 * Runs getEnvelopeWorker for one identifier on the IO dispatcher and suspends the caller until it
 * finishes.
 */
package com.selmemex.ats

import com.selmemex.ats.model.LRIdentifierData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun getEnvelopeTask(
    id: LRIdentifierData
) = withContext(Dispatchers.IO) { getEnvelopeWorker(id) }
