/*
 * Fetches an envelope for one identifier, but only after the device country and user consent
 * checks pass. Along the way it stores the applicable legal rule in LRAtsManagerHelper. Hashed
 * email, phone and custom identifiers go to getEnvelopeForIdentifier as maps keyed by hash name,
 * while an existing envelope is refreshed through envelopeProvider. Failures are reported through
 * dispatchGetEnvelopeResult with an LRError. Cancellation is only logged.
 */
package com.selmemex.ats

import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.LRCustomIdentifier
import com.selmemex.ats.model.LREmailIdentifier
import com.selmemex.ats.model.LREnvelopeIdentifier
import com.selmemex.ats.model.LRIdentifierData
import com.selmemex.ats.model.LRPhoneIdentifier
import com.selmemex.ats.util.logD
import com.selmemex.ats.util.logE

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

/**
 * Asynchronous part of the envelope retrieval logic.
 */
internal suspend fun CoroutineScope.getEnvelopeWorker(
    id: LRIdentifierData
) {
    // Each gate throws IllegalArgumentException, so the catch below turns a failed check into an
    // error result for id.
    try {
        // Check if user device falls in ATS enabled country
        if (!LRAtsManagerHelper.checkIfCountryIsAtsEnabled()) {
            throw IllegalArgumentException("Device country is not enabled in ATS placement.")
        }

        // Get the legal rule that applies
        val legalRule = LRAtsManagerHelper.checkWhichLegalRulesApply()
        // Must be stored before dispatching, because getEnvelopeForIdentifierWorker and the
        // refresh call below read legalRule from the helper, not from this local.
        LRAtsManagerHelper.legalRule = legalRule

        // Check if user provided consent for given legal rules
        val isConsentPresent = LRAtsManagerHelper.hasConsent(legalRule)
        logD(this, "Consent present: $isConsentPresent")
        if (!isConsentPresent) {
            throw IllegalArgumentException("No consent provided by user!")
        }

        when (id) {
            // Get envelope for the email hashes, empty hashes are passed as null
            is LREmailIdentifier -> {
                // Blank hashes become null, so "" for sha1 is sent as a null "SHA-1" entry, the
                // same as an absent hash.
                val sha1: String? = id.sha1.let { if (it.isNullOrEmpty()) null else it }
                val sha256: String? = id.sha256.let { if (it.isNullOrEmpty()) null else it }
                val md5: String? = id.md5.let { if (it.isNullOrEmpty()) null else it }

                LRAtsManagerHelper.getEnvelopeForIdentifier(
                    hashMapOf(
                        "SHA-1" to sha1,
                        "SHA-256" to sha256,
                        "MD5" to md5
                    ), 4, id
                )
            }
            is LRPhoneIdentifier -> {
                // Unlike the email branch, this value is passed on unchanged, with no
                // empty-to-null conversion.
                val sha1: String? = id.sha1

                LRAtsManagerHelper.getEnvelopeForIdentifier(
                    hashMapOf(
                        "SHA-1" to sha1
                    ), 11, id
                )
            }

            is LRCustomIdentifier -> {
                LRAtsManagerHelper.getEnvelopeForIdentifier(
                    hashMapOf(
                        "CustomId" to id.customId,
                    ), 15, id
                )
            }
            // Get envelope for already provided envelope
            is LREnvelopeIdentifier -> {
                // The result is null when no envelopeProvider is set, and that case falls through
                // to the error result below.
                val envelope = LRAtsManagerHelper.envelopeProvider?.refreshEnvelope(
                    Envelope(envelope = id.envelope),
                    LRAtsManagerHelper.legalRule,
                    LRAtsManagerHelper.geolocationProvider?.lastKnownGeoLocation,
                    "//${
                        LRAtsManagerHelper.context?.packageName ?: ""
                    }"
                )
                // Exactly one result is dispatched, carrying either the refreshed envelope or an
                // error for the same id.
                envelope?.let {
                    LRAtsManagerHelper.dispatchGetEnvelopeResult(envelope, null, id)
                } ?: run {
                    LRAtsManagerHelper.dispatchGetEnvelopeResult(
                        null,
                        LRError("Unable to get the envelope for identifier."),
                        id,
                    )
                }
            }
        }
    } catch (e: CancellationException) {
        // Kotlin's coroutine CancellationException is this Java type, so a cancelled coroutine
        // lands here and no result is dispatched.
        logD(this, "Consent check has been canceled.")
    } catch (e: IllegalArgumentException) {
        logE(this, e.localizedMessage)
        // A null exception message falls back to "Unknown error occurred!" so the error always
        // carries text.
        LRAtsManagerHelper.dispatchGetEnvelopeResult(
            null,
            LRError(e.localizedMessage ?: "Unknown error occurred!"),
            id
        )
    } catch (e: Exception) {
        logE(this, e.localizedMessage)
        // Any other failure, including one thrown by a provider, is reported the same way as a
        // failed check.
        LRAtsManagerHelper.dispatchGetEnvelopeResult(
            null,
            LRError(e.localizedMessage ?: "Unknown error occurred!"),
            id
        )
    }
}
