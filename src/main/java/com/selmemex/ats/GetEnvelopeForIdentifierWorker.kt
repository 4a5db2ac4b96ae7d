package com.selmemex.ats

import com.selmemex.ats.model.Envelope

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

/**
 * Fetches the envelope for the given identifier hashes and stores it in [result].
 */
internal suspend fun CoroutineScope.getEnvelopeForIdentifierWorker(
    result: Ref.ObjectRef<Envelope?>,
    identifier: HashMap<String, String?>,
    identifierType: Int
) {
    // The result is written through the ref so the caller can read it afterwards. It is null when
    // no envelopeProvider is set. Hash keys absent from the map, such as "CustomId" for email,
    // read as null.
    result.element =
        LRAtsManagerHelper.envelopeProvider?.getEnvelope(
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

/**
 * Returns the envelope that [getEnvelopeForIdentifierWorker] fetches for the given hashes.
 */
internal suspend fun CoroutineScope.loadEnvelopeForIdentifier(
    identifier: HashMap<String, String?>,
    identifierType: Int
): Envelope? {
    val result = Ref.ObjectRef<Envelope?>()
    getEnvelopeForIdentifierWorker(result, identifier, identifierType)
    return result.element
}
