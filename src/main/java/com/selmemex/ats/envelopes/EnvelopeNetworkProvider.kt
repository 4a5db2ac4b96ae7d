/*
 * Fetches new advertising envelopes for hashed or custom identifiers, and refreshes existing ones,
 * through the Retrofit envelope service. Both public calls run the consent checks first, then send
 * the placement pId, consent values and application id with the request. A successful response is
 * handed to one shared handler that copies each typed envelope entry onto an Envelope object.
 * Failed responses and thrown exceptions are logged and turned into null, so callers see null for
 * every kind of failure.
 */
package com.selmemex.ats.envelopes

import com.selmemex.ats.ConfigurationProvider
import com.selmemex.ats.communication.RetrofitClient
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.EnvelopeResponse
import com.selmemex.ats.model.EnvelopeType
import com.selmemex.ats.model.Geolocation
import com.selmemex.ats.model.LegalRule
import com.selmemex.ats.util.ConsentTypeProvider
import com.selmemex.ats.util.Constants
import com.selmemex.ats.util.logD
import com.selmemex.ats.util.logW
import retrofit2.Response

/**
 * The configuration and consent providers are nullable; when either is null, its values go to the
 * service as null instead of failing.
 */
internal open class EnvelopeNetworkProvider(
        private val retrofitClient: RetrofitClient,
        private val configurationProvider: ConfigurationProvider?,
        private val consentTypeProvider: ConsentTypeProvider?
) {
    /**
     * Returns a fresh Envelope filled from the response, or null on HTTP failure, non-OK status or
     * any exception.
     */
    open suspend fun getEnvelope(
            sha1: String?, sha256: String?, md5: String?, customId: String?,
            identifierType: Int, legalRule: LegalRule?, geolocation: Geolocation?,
            applicationId: String?
    ): Envelope? {
        val envelope = Envelope()
        // Both checks run before the request is built, and the request reads consentType,
        // consentValue, usStateId and gppString from this same provider.
        consentTypeProvider?.checkConsentString(legalRule)
        consentTypeProvider?.checkConsentType(legalRule, geolocation)
        try {
            // Each identifier's type slot gets identifierType only when that identifier is non-null.
            // For example, with only sha256 set, just the sha256 pair carries values.
            val response = retrofitClient.envelopeService.retrieveEnvelope(
                    configurationProvider?.configuration?.pId,
                    if (sha1 != null) identifierType else null,
                    sha1,
                    if (sha256 != null) identifierType else null,
                    sha256,
                    if (md5 != null) identifierType else null,
                    md5,
                    if (customId != null) identifierType else null,
                    customId,
                    consentTypeProvider?.consentType,
                    consentTypeProvider?.consentValue,
                    consentTypeProvider?.usStateId,
                    consentTypeProvider?.gppString,
                    applicationId
            )
            // isSuccessful accepts any 2xx status, but the handler still returns null for codes
            // other than OK.
            return if (response.isSuccessful) {
                onGetEnvelopeSuccess(response, envelope, true)
            } else {
                val errorMessage = response.errorBody()?.string()
                onGetEnvelopeFailed(errorMessage, true)
                null
            }
        } catch (e: Exception) {
            // Network, parsing and service exceptions all end here, so the caller cannot tell them
            // apart from an HTTP failure.
            logW("Failed to retrieve envelope. ${e.message}")
            return null
        }
    }

    /**
     * Sends envelope under the SELMEMEX type code and envelope24 under the FACEBOOK code;
     * envelope25 is not sent. On success the passed envelope is updated in place and returned.
     */
    open suspend fun refreshEnvelope(
            envelope: Envelope, legalRule: LegalRule?,
            geolocation: Geolocation?, applicationId: String?
    ): Envelope? {
        consentTypeProvider?.checkConsentString(legalRule)
        consentTypeProvider?.checkConsentType(legalRule, geolocation)
        try {
            val response = retrofitClient.envelopeService.refreshEnvelope(
                    configurationProvider?.configuration?.pId,
                    if (envelope.envelope != null) EnvelopeType.SELMEMEX.code else null,
                    envelope.envelope,
                    if (envelope.envelope24 != null) EnvelopeType.FACEBOOK.code else null,
                    envelope.envelope24,
                    consentTypeProvider?.consentType,
                    consentTypeProvider?.consentValue,
                    consentTypeProvider?.usStateId,
                    consentTypeProvider?.gppString,
                    applicationId
            )
            return if (response.isSuccessful) {
                onGetEnvelopeSuccess(response, envelope, false)
            } else {
                val errorMessage = response.errorBody()?.string()
                onGetEnvelopeFailed(errorMessage, false)
                null
            }
        } catch (e: Exception) {
            logW("Failed to refresh envelope. ${e.message}")
            return null
        }
    }

    /**
     * OK applies every entry to envelope and returns it; NO_CONTENT logs and returns null; any
     * other status is logged as a failure and returns null. For example, a 204 response gives null
     * even though isSuccessful was true.
     */
    private fun onGetEnvelopeSuccess(
            response: Response<EnvelopeResponse>, envelope: Envelope, isEnvelopeCreated: Boolean
    ): Envelope? {
        val responseCode = response.code()
        if (responseCode == Constants.ResponseCode.OK.value) {
            logD("${if (isEnvelopeCreated) "Generating new" else "Refreshing"}" +
                    " envelope: ${response.raw().request.url}")
            logD("Response ${if (isEnvelopeCreated) "get" else "refresh"}" +
                    " envelope: ${response.body()?.envelopes}")
            // If the body or its list is null, the envelope is returned unchanged. Entries with an
            // unknown type are skipped, and when two entries share a type, the later one wins.
            response.body()?.envelopes?.forEach { envelopeResponseModel ->
                when (envelopeResponseModel.type) {
                    EnvelopeType.SELMEMEX.code -> {
                        if (envelopeResponseModel.error != null) {
                            logW("Failed to ${if (isEnvelopeCreated) "retrieve" else "refresh"}" +
                                    " SelmeMex envelope: ${envelopeResponseModel.error}")
                            // An error on an entry clears that slot. On refresh this drops the old
                            // value instead of keeping it.
                            envelope.envelope = null
                        } else {
                            envelope.envelope = envelopeResponseModel.value
                        }
                    }
                    EnvelopeType.FACEBOOK.code -> {
                        if (envelopeResponseModel.error != null) {
                            logW("Failed to ${if (isEnvelopeCreated) "retrieve" else "refresh"}" +
                                    " Facebook envelope: ${envelopeResponseModel.error}")
                            envelope.envelope24 = null
                        } else {
                            envelope.envelope24 = envelopeResponseModel.value
                        }
                    }
                    EnvelopeType.PAIR.code -> {
                        if (envelopeResponseModel.error != null) {
                            logW("Failed to ${if (isEnvelopeCreated) "retrieve" else "refresh"}" +
                                    " Pair envelope: ${envelopeResponseModel.error}")
                            envelope.envelope25 = null
                        } else {
                            envelope.envelope25 = envelopeResponseModel.value
                        }
                    }
                }
            }
            // Slots with no matching entry keep their previous values, which matters for refresh,
            // where the caller's envelope is reused.
            return envelope
        } else if (responseCode == Constants.ResponseCode.NO_CONTENT.value) {
            logW("Backend response no content. Please check placement configuration.")
        } else {
            onGetEnvelopeFailed(response.errorBody()?.string(), isEnvelopeCreated)
        }
        return null
    }

    /**
     * Shared by both public calls and the handler; isEnvelopeCreated only chooses between the
     * words retrieve and refresh in the log text.
     */
    private fun onGetEnvelopeFailed(error: String?, isEnvelopeCreated: Boolean) {
        logW("Failed to ${if (isEnvelopeCreated) "retrieve" else "refresh"} envelope: $error")
    }
}
