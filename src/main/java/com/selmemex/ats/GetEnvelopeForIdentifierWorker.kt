package com.selmemex.ats

import com.selmemex.ats.model.Envelope

import kotlinx.coroutines.CoroutineScope

/**
 * Fetches the envelope for the given identifier hashes.
 */
internal suspend fun CoroutineScope.getEnvelopeForIdentifierWorker(
    identifier: HashMap<String, String?>,
    identifierType: Int
): Envelope? {
    // The result is null when no envelopeProvider is set. Hash keys absent from the map, such as
    // "CustomId" for email, read as null.
    return LRAtsManagerHelper.envelopeProvider?.getEnvelope(
            identifier["SHA-1"],
            identifier["SHA-256"],
            identifier["MD5"],
            identifier["CustomId"],
            identifierType,
            LRAtsManagerHelper.legalRule,
            LRAtsManagerHelper.geolocationProvider?.lastKnownGeoLocation,
            "//${
                LRAtsManagerHelper.context?.packageName ?: ""
            }"
        )
}
