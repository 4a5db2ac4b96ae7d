package com.selmemex.ats.envelopes

import com.selmemex.ats.ConfigurationProvider
import com.selmemex.ats.database.DatabaseManager
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.EnvelopeData
import com.selmemex.ats.model.Geolocation
import com.selmemex.ats.model.LegalRule
import com.selmemex.ats.util.Constants
import com.selmemex.ats.util.logD
import java.util.Calendar

/**
* Class that gives access to the envelope
* */
internal open class EnvelopeProvider(
    var networkProvider: EnvelopeNetworkProvider?,
    private val databaseManager: DatabaseManager?,
    private val configurationProvider: ConfigurationProvider?
) {
    /**
     * Returns the cached envelope when fresh, refreshes it when past the refresh interval, and
     * fetches a new one when absent or expired.
     */
    open suspend fun getEnvelope(
        sha1: String?,
        sha256: String?,
        md5: String?,
        customId: String?,
        identifierType: Int,
        legalRule: LegalRule?,
        geolocation: Geolocation?,
        applicationId: String?
    ): Envelope? {
        val cachedEnvelope = getCachedEnvelope()

        if (null == cachedEnvelope) {
            val newEnvelope = getNewEnvelope(
                sha1,
                sha256,
                md5,
                customId,
                identifierType,
                legalRule,
                geolocation,
                applicationId
            )

            return generateNewEnvelope(newEnvelope)
        }

        var envelope: Envelope? = Envelope(cachedEnvelope.envelope, cachedEnvelope.envelope24, cachedEnvelope.envelope25)

        // Expiry is checked before refresh, so an expired record is never refreshed. It is deleted
        // first, and if the new fetch fails the caller gets null with nothing left cached.
        if (isEnvelopeExpired(cachedEnvelope)) {
            deleteCachedEnvelope(cachedEnvelope.id)

            val newEnvelope = getNewEnvelope(
                sha1,
                sha256,
                md5,
                customId,
                identifierType,
                legalRule,
                geolocation,
                applicationId
            )
            envelope = generateNewEnvelope(newEnvelope)
        } else if (doesEnvelopeNeedRefresh(cachedEnvelope)) {
            // A failed refresh yields null, which falls through to a full fetch with the original
            // identifiers.
            envelope = networkProvider?.refreshEnvelope(envelope!!, legalRule, geolocation, applicationId)

            if (null == envelope) {
                val newEnvelope = getNewEnvelope(
                    sha1,
                    sha256,
                    md5,
                    customId,
                    identifierType,
                    legalRule,
                    geolocation,
                    applicationId
                )
                if (null != newEnvelope) {
                    // The old record is deleted only once a replacement exists; otherwise the
                    // stale cached value is still returned.
                    deleteCachedEnvelope(cachedEnvelope.id)
                    envelope = generateNewEnvelope(newEnvelope)
                } else {
                    // use cached envelope instead, we unsuccessfully tried to refresh
                    envelope = Envelope(cachedEnvelope.envelope, cachedEnvelope.envelope24, cachedEnvelope.envelope25)
                }
            } else {
                // This keeps the original createdAt, so expiry keeps counting from first creation
                // even across refreshes.
                updateEnvelope(cachedEnvelope, envelope)
            }
        } else {
            logD(this, "Envelope is up to date: $cachedEnvelope")
            // use envelope from the cache
            envelope = Envelope(cachedEnvelope.envelope, cachedEnvelope.envelope24, cachedEnvelope.envelope25)
        }

        return envelope
    }

    /**
    * If an envelope needs to be refreshed, this request will do that refresh, and then save the envelope into the DB and return it. If not, it will return the
     * DB envelope. Returns null if the envelope is expired or the refresh fails.
    * */
    private suspend fun updateEnvelopeBasedOnStatus(
        envelope: EnvelopeData,
        legalRule: LegalRule?,
        geolocation: Geolocation?,
        applicationId: String?
    ): Envelope? {
        // Expiry wins over refresh: an expired record is removed and null returned, never
        // refreshed.
        if (isEnvelopeExpired(envelope)) {
            deleteCachedEnvelope(envelope.id)

            return null
        } else if (doesEnvelopeNeedRefresh(envelope)) {
            val apiEnvelope = networkProvider?.refreshEnvelope(
                Envelope(envelope.envelope, envelope.envelope24, envelope.envelope25),
                legalRule,
                geolocation,
                applicationId
            )

            // On refresh failure the cached record stays in the DB untouched.
            if (null == apiEnvelope) {
                return null
            }

            // update the existing envelope
            updateEnvelope(envelope, apiEnvelope)

            return apiEnvelope
        } else {
            logD(this, "Envelope is up to date: $envelope")
            // use envelope from the cache
            return Envelope(envelope.envelope, envelope.envelope24, envelope.envelope25)
        }
    }

    /**
    * Save a new envelope, and then return it.
    * */
    private suspend fun generateNewEnvelope(envelope: Envelope?): Envelope? {
        if (null == envelope) {
            return null
        }

        saveEnvelope(envelope)

        return envelope
    }

    /**
     * A missing databaseManager gives null, so every call behaves as if nothing were cached.
     */
    private suspend fun getCachedEnvelope(): EnvelopeData? = databaseManager?.getEnvelope()

    private fun doesEnvelopeNeedRefresh(envelopeData: EnvelopeData): Boolean {
        val now = Calendar.getInstance().timeInMillis
        // A record without a refresh time is never refreshed.
        val lastUpdated = envelopeData.lastRefreshTime ?: return false

        val minimumRefreshTimeInMillis = configurationProvider?.configuration?.envelope?.minimumRefreshTime
            ?: Constants.ENVELOPE_DEFAULT_REFRESH_INTERVAL

        // Strictly greater: with a 1000 ms interval, lastUpdated 5000 and now 6000 give a
        // difference of 1000, so no refresh yet.
        return now - lastUpdated > minimumRefreshTimeInMillis
    }

    private fun isEnvelopeExpired(envelopeData: EnvelopeData): Boolean {
        val expirationTime = configurationProvider?.configuration?.envelope?.expirationTime
                ?: Constants.ENVELOPE_DEFAULT_TTL
        // A record without a creation time never expires.
        val createdAt = envelopeData.createdAt ?: return false

        return Calendar.getInstance().timeInMillis - createdAt > expirationTime
    }

    private suspend fun getNewEnvelope(
        sha1: String?,
        sha256: String?,
        md5: String?,
        customId: String?,
        identifierType: Int,
        legalRule: LegalRule?,
        geolocation: Geolocation?,
        applicationId: String?
    ): Envelope? = networkProvider?.getEnvelope(
                sha1,
                sha256,
                md5,
                customId,
                identifierType,
                legalRule,
                geolocation,
                applicationId
            )

    private suspend fun saveEnvelope(envelope: Envelope) {
        val now = Calendar.getInstance().timeInMillis
        // Both timestamps start at now, so the refresh and expiry clocks both restart for a newly
        // saved envelope.
        val envelopeData = EnvelopeData(
            null,
            envelope.envelope,
            envelope.envelope24,
            envelope.envelope25,
            now,
            now
        )

        databaseManager?.saveEnvelope(envelopeData)
    }

    private suspend fun updateEnvelope(envelopeToUpdate: EnvelopeData, envelope: Envelope) {
        val updatedEnvelope = EnvelopeData(
            envelopeToUpdate.userId,
            envelope.envelope,
            envelope.envelope24,
            envelope.envelope25,
            Calendar.getInstance().timeInMillis,
            envelopeToUpdate.createdAt
        )
        // Copying the id makes the update target the existing row instead of describing a new one.
        updatedEnvelope.id = envelopeToUpdate.id
        databaseManager?.updateEnvelope(updatedEnvelope)
    }

    private suspend fun deleteCachedEnvelope(id: Long) {
        databaseManager?.deleteEnvelope(id)
    }

    /**
    * Refresh logic for current envelope.
    * 1. If we don't have a cached envelope: get network declared envelope, save it to the DB, and return it. If this returns null, return null.
    * 2. If the passed envelope and the cached envelope are the same, return the cached envelope based on its status (refreshed, kept or dropped when expired).
    * 3. Otherwise try the network call: if it fails, return the cached envelope based on its status. Otherwise, replace the cached envelope with the new
     * network declared envelope in the DB and return it.
    * */
    suspend fun refreshEnvelope(
        envelope: Envelope,
        legalRule: LegalRule?,
        geolocation: Geolocation?,
        applicationId: String?
    ): Envelope? {
        val cachedEnvelope = getCachedEnvelope()

        if (null == cachedEnvelope) {
            // we should get network declared envelope
            val networkEnvelope = networkProvider?.refreshEnvelope(envelope, legalRule, geolocation, applicationId) ?: return null

            saveEnvelope(networkEnvelope)
            return networkEnvelope
        } else if (envelope.envelope == cachedEnvelope.envelope) {
            return updateEnvelopeBasedOnStatus(cachedEnvelope, legalRule, geolocation, applicationId)
        } else {
            val networkEnvelope =
                networkProvider?.refreshEnvelope(envelope, legalRule, geolocation, applicationId)

            if (null == networkEnvelope) {
                return updateEnvelopeBasedOnStatus(cachedEnvelope, legalRule, geolocation, applicationId)
            }

            // The old record is deleted before saving so only one cached envelope remains for
            // getCachedEnvelope to read.
            deleteCachedEnvelope(cachedEnvelope.id)
            saveEnvelope(networkEnvelope)

            return networkEnvelope
        }
    }
}
