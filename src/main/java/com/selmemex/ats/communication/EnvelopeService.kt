/*
 * Retrofit calls that fetch an envelope from hashed identifiers, or refresh one from earlier
 * envelopes, sending consent and GPP values as query parameters and an Origin header.
 */
package com.selmemex.ats.communication

import com.selmemex.ats.model.EnvelopeResponse

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

internal interface EnvelopeService {
    /**
     * Retrofit writes the repeated it and iv keys in parameter order and drops any whose argument
     * is null, so callers pass each type together with its value.
     */
    @GET("identity/v2/envelope?")
    suspend fun retrieveEnvelope(
        @Query("pid") publisherID: Int?,
        @Query("it") identifierType1: Int?,
        @Query("iv") hashedID1: String?,
        @Query("it") identifierType2: Int?,
        @Query("iv") hashedID2: String?,
        @Query("it") identifierType3: Int?,
        @Query("iv") hashedID3: String?,
        @Query("it") identifierType4: Int?,
        @Query("iv") customId: String?,
        @Query("ct") consentType: Int?,
        @Query("cv") consentValue: String?,
        @Query("gpp_sid") usStateId: Int?,
        @Query("gpp") gppValue: String?,
        @Header("Origin") origin: String?
    ): Response<EnvelopeResponse>

    /**
     * Same pairing rule as retrieveEnvelope, with two earlier envelopes in place of hashed
     * identifiers.
     */
    @GET("identity/v2/envelope/refresh?")
    suspend fun refreshEnvelope(
        @Query("pid") publisherID: Int?,
        @Query("it") envelopeType1: Int?,
        @Query("iv") lrEnvelope: String?,
        @Query("it") envelopeType2: Int?,
        @Query("iv") fbEnvelope: String?,
        @Query("ct") consentType: Int?,
        @Query("cv") consentValue: String?,
        @Query("gpp_sid") usStateId: Int?,
        @Query("gpp") gppValue: String?,
        @Header("Origin") origin: String?
    ): Response<EnvelopeResponse>
}
