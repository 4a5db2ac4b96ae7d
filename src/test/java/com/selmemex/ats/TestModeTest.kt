/*
 * Covers the data calls of LRAtsManager in test mode. These are envelopes for each identifier
 * kind, their refresh and expiry, filter sync with deal IDs, and error answers. Each test clears
 * the shared SDK state, registers a RecordingCallback, and usually initializes through
 * initializeTestMode. The calls answer through callbacks, so envelopeFor and dealIDsFor wrap them
 * with answer. storedEnvelope reads the database directly, to check what a call left behind.
 */
package com.selmemex.ats

import android.os.Looper
import com.selmemex.ats.deal.DealIDProvider
import com.selmemex.ats.model.BloomFilterSyncStatus
import com.selmemex.ats.model.DealIDResult
import com.selmemex.ats.model.DealIDStatus
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.EnvelopeData
import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LRCustomIdentifier
import com.selmemex.ats.model.LRDealIdentifier
import com.selmemex.ats.model.LREmailIdentifier
import com.selmemex.ats.model.LREnvelopeIdentifier
import com.selmemex.ats.model.LREvent
import com.selmemex.ats.model.LRIdentifierData
import com.selmemex.ats.model.LRPhoneIdentifier
import com.selmemex.ats.model.SdkStatus
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TestModeTest {
    private val events = RecordingCallback()

    @Before
    fun setUp() {
        resetSdkState()
        LRAtsManager.setAtsManagerCallback(events)
    }

    private fun initializeTestMode() {
        // Asserting success here stops a test at the start if initialization fails, not later at a
        // confusing check.
        assertEquals(true to null, initialize(LRAtsConfiguration("test-placement", isTestMode = true)))
    }

    private fun envelopeFor(id: LRIdentifierData) =
        answer<Envelope?, LRError?> { reply -> LRAtsManager.getEnvelope(id) { e, error -> reply(e, error) } }

    private fun dealIDsFor(id: LRDealIdentifier) =
        answer<DealIDResult?, LRError?> { reply -> LRAtsManager.getDealIDs(id) { r, error -> reply(r, error) } }

    /**
     * Null when no database manager exists yet or nothing is stored.
     */
    private fun storedEnvelope(): EnvelopeData? = runBlocking { LRAtsManagerHelper.databaseManager?.getEnvelope() }

    @Test
    fun initializeInTestModeIsReady() {
        initializeTestMode()
        assertEquals(SdkStatus.READY, LRAtsManager.sdkStatus)
        awaitMain { LREvent.SHOULD_SYNCHRONIZE in events.events }
        assertEquals(listOf(LREvent.LOADING, LREvent.READY, LREvent.SHOULD_SYNCHRONIZE), events.events)
    }

    @Test
    fun envelopesForEveryIdentifierKindAreServedAndCached() {
        initializeTestMode()
        // two asks for one identifier at once share one fetch
        val answers = mutableListOf<Pair<Envelope?, LRError?>>()
        // Both requests are sent before either is answered.
        repeat(2) { LRAtsManager.getEnvelope(LREmailIdentifier("Someone@Example.com")) { e, error -> answers += e to error } }
        awaitMain { answers.size == 2 }
        val (envelope, error) = answers[0]
        assertNull(error)
        // One answer carries three envelope forms, with lengths 258, 119 and 64.
        assertEquals(listOf(258, 119, 64), listOf(envelope!!.envelope, envelope.envelope24, envelope.envelope25).map { it?.length })
        assertEquals(answers[0], answers[1])

        // The lower-case address matches the mixed-case one, and the other identifier kinds get
        // the same stored envelope back.
        assertEquals(envelope, envelopeFor(LREmailIdentifier("someone@example.com")).first)
        assertEquals(envelope, envelopeFor(LRPhoneIdentifier("+14155550100")).first)
        assertEquals(envelope, envelopeFor(LRCustomIdentifier("abc")).first)
        assertEquals(envelope, envelopeFor(LREnvelopeIdentifier(envelope.envelope!!)).first)
    }

    @Test
    fun invalidIdentifiersAndAnUninitializedSdkAnswerErrors() {
        // Before initialize, the call answers with an error, not an envelope.
        assertEquals(
            "Unable to get the envelope for identifier. SDK is not initialized.",
            envelopeFor(LREmailIdentifier("someone@example.com")).second?.message
        )
        initializeTestMode()
        // An empty or blank value is refused as not valid before any envelope is built. A
        // malformed email or phone number fails while the envelope is being generated.
        mapOf(
            LREmailIdentifier("") to "Unable to get the envelope for identifier. Identifier is not valid.",
            LREmailIdentifier("not-an-email") to "Error while generating envelope. Invalid email format.",
            LRPhoneIdentifier("abc") to "Error while generating envelope. Invalid phone number format.",
            LREnvelopeIdentifier("  ") to "Unable to get the envelope for identifier. Identifier is not valid.",
            LRCustomIdentifier("") to "Unable to get the envelope for identifier. Identifier is not valid."
        ).forEach { (id, message) ->
            assertEquals(null to LRError(message), envelopeFor(id))
        }
    }

    @Test
    fun envelopeIsRefreshedAfterTheIntervalAndReplacedAfterExpiry() {
        initializeTestMode()
        val hourAgo = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1)
        // An hour-old envelope is old enough to be refreshed. The new text replaces it, but its
        // createdAt of an hour ago is kept.
        runBlocking { LRAtsManagerHelper.databaseManager!!.saveEnvelope(EnvelopeData(null, "old", null, null, hourAgo, hourAgo)) }
        val refreshed = envelopeFor(LREmailIdentifier("someone@example.com")).first!!
        assertNotEquals("old", refreshed.envelope)
        assertEquals(refreshed.envelope, storedEnvelope()?.envelope)
        assertEquals(hourAgo, storedEnvelope()?.createdAt)

        runBlocking { LRAtsManagerHelper.databaseManager!!.deleteAllEnvelopes() }
        // An envelope created 16 days ago is past expiry, so it is replaced, and the new entry has
        // a later createdAt.
        val expired = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(16)
        runBlocking { LRAtsManagerHelper.databaseManager!!.saveEnvelope(EnvelopeData(null, "old", null, null, System.currentTimeMillis(), expired)) }
        val replaced = envelopeFor(LREmailIdentifier("someone@example.com")).first!!
        assertNotEquals("old", replaced.envelope)
        assertTrue(storedEnvelope()!!.createdAt!! > expired)
    }

    @Test
    fun syncCopiesTheBundledFilterAndDealIDsComeFromIt() {
        initializeTestMode()
        val (status, error) = answer<BloomFilterSyncStatus?, LRError?> { reply -> LRAtsManager.syncFilters { s, e -> reply(s, e) } }
        assertEquals(BloomFilterSyncStatus.FULL to null, status to error)
        awaitMain { LREvent.SYNC_FULL in events.events }

        // The deal ID is found for an email in mixed case.
        assertEquals(DealIDResult(listOf("11111"), DealIDStatus.FULL) to null, dealIDsFor(LRDealIdentifier("User7@Example.com")))
        // asked again, the deal comes from the store
        assertEquals(listOf("11111"), dealIDsFor(LRDealIdentifier("user7@example.com")).first?.dealIDList)
        // A user who is not in the filter gets an empty list with status FULL, not an error.
        assertEquals(DealIDResult(emptyList(), DealIDStatus.FULL), dealIDsFor(LRDealIdentifier("user1001@example.com")).first)
    }

    @Test
    fun aFailedDealIDsLoadAnswersOnlyTheError() {
        initializeTestMode()
        awaitMain { LREvent.SHOULD_SYNCHRONIZE in events.events }
        events.events.clear()
        LRAtsManagerHelper.dealIDProvider = object : DealIDProvider(null) {
            override suspend fun saveIdentifierDeals(userID: Long, dealIDs: List<String>?) = throw IOException("No space left on device")
        }
        assertEquals(
            null to LRError("Error occurred while getting the dealID list: No space left on device"),
            dealIDsFor(LRDealIdentifier("user7@example.com"))
        )
        shadowOf(Looper.getMainLooper()).idle()
        // The failed load answers only through its callback and posts no event.
        assertEquals(emptyList<LREvent>(), events.events)
    }

    @Test
    fun identifiersHashTheirValues() {
        // Emails are trimmed and case-folded before they are compared.
        assertEquals(LREmailIdentifier("someone@example.com"), LREmailIdentifier(" SomeOne@Example.COM"))
        assertEquals("069e175e2bdfaf2779e43bb10dee192f77a47cc9", LRPhoneIdentifier("+14155550100").sha1)
        // Phone numbers are hashed exactly as given, so spacing changes the identifier.
        assertNotEquals(LRPhoneIdentifier("+14155550100"), LRPhoneIdentifier("+1 415 555 0100"))
        assertEquals("72497f475e4f76d0b28f57c73a084ece576d170874eba3ee2609d9afe4b71aab", LRDealIdentifier("SOMEONE@example.com").sha256)
    }
}
