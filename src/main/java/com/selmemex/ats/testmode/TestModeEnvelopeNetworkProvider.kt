/*
 * Replaces the network envelope calls in test mode with locally built envelopes. getEnvelope and
 * refreshEnvelope ignore every argument they receive. Each builds a new Envelope from three
 * strings produced by the injected stringGenerator, logs it and returns it. Neither override makes
 * a request through retrofitClient.
 */
package com.selmemex.ats.testmode

import com.selmemex.ats.ConfigurationProvider
import com.selmemex.ats.communication.RetrofitClient
import com.selmemex.ats.envelopes.EnvelopeNetworkProvider
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.Geolocation
import com.selmemex.ats.model.LegalRule
import com.selmemex.ats.util.ConsentTypeProvider
import com.selmemex.ats.util.logD
import com.selmemex.ats.util.StringGenerator

internal class TestModeEnvelopeNetworkProvider(
    retrofitClient: RetrofitClient,
    configurationProvider: ConfigurationProvider?,
    consentTypeProvider: ConsentTypeProvider?,
    private val stringGenerator: StringGenerator = StringGenerator()
) : EnvelopeNetworkProvider(retrofitClient, configurationProvider, consentTypeProvider) {

  override suspend fun getEnvelope(
      sha1: String?,
      sha256: String?,
      md5: String?,
      customId: String?,
      identifierType: Int,
      legalRule: LegalRule?,
      geolocation: Geolocation?,
      applicationId: String?,
  ): Envelope {
    // Passes 258, 119 and 64 to getRandomString, one call for each Envelope constructor argument
    // in order.
    val envelope = Envelope(
        stringGenerator.getRandomString(258),
        stringGenerator.getRandomString(119),
        stringGenerator.getRandomString(64),
    )
    logD(this, "Envelope generated: $envelope")
    return envelope
  }

  override suspend fun refreshEnvelope(
      envelope: Envelope,
      legalRule: LegalRule?,
      geolocation: Geolocation?,
      applicationId: String?,
  ): Envelope {
    // The old envelope is never read; the result is built exactly as in getEnvelope, so a refresh
    // does not depend on its input.
    val refreshedEnvelope = Envelope(
        stringGenerator.getRandomString(258),
        stringGenerator.getRandomString(119),
        stringGenerator.getRandomString(64),
    )
    logD(this, "Envelope refreshed: $refreshedEnvelope")
    return refreshedEnvelope
  }
}
