/*
 * Robolectric tests that drive LRAtsManager end to end against ServicesStandIn. setUp resets the
 * SDK, stores a CCPA string and serves the bundled placement configuration with approval switched
 * on. Each test then swaps the services function to script the envelope and active-deal answers,
 * and every request is recorded so assertions can check the exact path and query the SDK sent.
 * Bloom filter downloads go through Robolectric's DownloadManager shadow and are completed by hand
 * with the bundled filter file. Results are read back through the SDK's own database manager and
 * bloom filter provider.
 */
package com.selmemex.ats

import android.app.DownloadManager
import android.net.Uri
import androidx.preference.PreferenceManager
import com.selmemex.ats.model.BloomFilterData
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
import com.selmemex.ats.model.LegalRule
import com.selmemex.ats.model.UsCaData
import com.selmemex.ats.standin.ServicesStandIn
import com.selmemex.ats.standin.ServicesStandIn.Companion.PLACEMENT_ID
import com.selmemex.ats.util.Constants.IABKeys
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The SDK's real providers, for a placement that the test's own stand-in serves as approved. */
@RunWith(RobolectricTestRunner::class)
class ApprovedPlacementTest {
    private val app = RuntimeEnvironment.getApplication()
    private val consent = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Collects the LREvent values the SDK reports, which tests poll for SYNC_FULL and RESET.
     */
    private val events = RecordingCallback()
    /**
     * Deal IDs and filter sync both need an API key;
     * dealIDsNeedAReadySdkAnApiKeyAndAValidIdentifier initializes without one to get the
     * missing-key errors.
     */
    private val withKey = LRAtsConfiguration(PLACEMENT_ID, apiKey = "test-key")
    private val serviceRequests = CopyOnWriteArrayList<RecordedRequest>()
    @Volatile private var services: (RecordedRequest) -> MockResponse = { MockResponse().setResponseCode(404) }
    private lateinit var standIn: ServicesStandIn

    @Before
    fun setUp() {
        // LRAtsManager and its helper are process-wide objects, so state would carry from one test
        // into the next unless cleared here.
        resetSdkState()
        LRAtsManager.setAtsManagerCallback(events)
        // This CCPA string is what the envelope queries below send as cv, until a GPP string is
        // stored as well.
        consent.edit().putString(IABKeys.IAB_CCPA_KEY.value, "1YNN").commit()
        // The replace matches the exact text with one space after the colon, so the flag turns
        // true only while the file keeps that spacing.
        val approved = File("stubs/test/placement-configuration.json").readText()
            .replace("\"isPlacementApproved\": false", "\"isPlacementApproved\": true")
        // The GPP test expects gpp_sid=8, the US_CA section, which agrees with the "CA" passed
        // here.
        standIn = ServicesStandIn("US", "CA", approved).start()
        // Each request is recorded before the current services function answers it, so requests
        // that got a 404 are seen too.
        standIn.otherServices = { request -> serviceRequests += request; services(request) }
    }

    @After
    fun tearDown() = standIn.close()

    /**
     * answer hands the callback's envelope and error back as a Pair, which the assertions compare
     * whole.
     */
    private fun envelopeFor(id: LRIdentifierData) =
        answer<Envelope?, LRError?> { reply -> LRAtsManager.getEnvelope(id) { e, error -> reply(e, error) } }

    private fun dealIDsFor(id: LRDealIdentifier) =
        answer<DealIDResult?, LRError?> { reply -> LRAtsManager.getDealIDs(id) { r, error -> reply(r, error) } }

    /**
     * Deleting the cached envelopes makes the next getEnvelope go to the service again, so it
     * produces the one request that envelopeRequest expects.
     */
    private fun forgetEnvelope() = runBlocking { LRAtsManagerHelper.databaseManager!!.deleteAllEnvelopes() }

    /**
     * single() fails unless exactly one request reached the envelopes host. Clearing the list
     * afterwards lets the next call be checked on its own.
     */
    private fun envelopeRequest() = serviceRequests.single { it.getHeader("Host") == "envelopes.example" }.also { serviceRequests.clear() }

    /** The request's path and its decoded query parameters, in order. */
    private fun RecordedRequest.call() = requestUrl!!.run {
        // Entries with an empty name are dropped. Repeated names keep their order, so three it/iv
        // pairs come out as sent, and values come out decoded.
        encodedPath + "?" + (0 until querySize).filter { queryParameterName(it).isNotEmpty() }
            .joinToString("&") { "${queryParameterName(it)}=${queryParameterValue(it)}" }
    }

    private fun onlyQuery() = envelopeRequest().call()

    @Test
    fun envelopesComeFromTheEnvelopeService() {
        initialize(withKey)
        // Drops the requests made during initialization, so envelopeRequest sees only the envelope
        // call.
        serviceRequests.clear()
        // Types 1, 24 and 25 fill Envelope's three fields in that order. The type 25 entry has a
        // null value and an err, so the third field stays null.
        services = {
            MockResponse().setBody(
                """{"envelopes": [{"type": 1, "source": "ats", "value": "main"}, {"type": 24, "source": "fb", "value": "fb-envelope"},
                    {"type": 25, "source": "pair", "value": null, "err": "not available"}]}"""
            )
        }
        val email = LREmailIdentifier("someone@example.com")
        assertEquals(Envelope("main", "fb-envelope", null) to null, envelopeFor(email))
        val request = envelopeRequest()
        // The Origin header carries the app's package name after two slashes.
        assertEquals("//${app.packageName}", request.getHeader("Origin"))
        // A full email identifier sends one it/iv pair per hash, in sha1, sha256, md5 order. They
        // are followed by ct and by cv with the stored CCPA string.
        assertEquals("/api/identity/v2/envelope?pid=2&it=4&iv=${email.sha1}&it=4&iv=${email.sha256}&it=4&iv=${email.md5}&ct=3&cv=1YNN", request.call())

        forgetEnvelope()
        // With only a sha256 given, just that one hash is sent.
        envelopeFor(LREmailIdentifier(null, email.sha256, null))
        assertEquals("/api/identity/v2/envelope?pid=2&it=4&iv=${email.sha256}&ct=3&cv=1YNN", onlyQuery())
        forgetEnvelope()
        val phone = LRPhoneIdentifier("+14155550100")
        envelopeFor(phone)
        // A phone identifier sends only its sha1, under a different identifier type than email.
        assertEquals("/api/identity/v2/envelope?pid=2&it=11&iv=${phone.sha1}&ct=3&cv=1YNN", onlyQuery())
        forgetEnvelope()
        envelopeFor(LRCustomIdentifier("abc"))
        // A custom identifier's value goes into iv as given, without hashing.
        assertEquals("/api/identity/v2/envelope?pid=2&it=15&iv=abc&ct=3&cv=1YNN", onlyQuery())
        forgetEnvelope()
        envelopeFor(LREnvelopeIdentifier("main"))
        // An envelope identifier goes to the refresh path, with the envelope value itself as iv.
        assertEquals("/api/identity/v2/envelope/refresh?pid=2&it=1&iv=main&ct=3&cv=1YNN", onlyQuery())

        // A 204 without a body and a 400 with a message both end in the same error and no
        // envelope. The cache is cleared each time, so the service is asked again.
        for (response in listOf(MockResponse().setResponseCode(204), MockResponse().setResponseCode(400).setBody("{\"message\": \"bad\"}"))) {
            services = { response }
            forgetEnvelope()
            assertEquals(null to LRError("Unable to get the envelope for identifier."), envelopeFor(email))
        }

        // a refresh that fails is followed by a new envelope, which is kept
        val hourAgo = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1)
        // Both timestamps in the saved row are an hour old. The answer below fails only paths
        // ending in /refresh, so the value "new" can only come from the plain envelope call.
        runBlocking { LRAtsManagerHelper.databaseManager!!.saveEnvelope(EnvelopeData(null, "old", null, null, hourAgo, hourAgo)) }
        services = { request ->
            if (request.requestUrl!!.encodedPath.endsWith("/refresh")) MockResponse().setResponseCode(400)
            else MockResponse().setBody("""{"envelopes": [{"type": 1, "source": "ats", "value": "new"}]}""")
        }
        assertEquals("new", envelopeFor(email).first?.envelope)
        assertEquals("new", runBlocking { LRAtsManagerHelper.databaseManager!!.getEnvelope() }?.envelope)
    }

    @Test
    fun underGppTheStringAndTheStateSectionAreSent() {
        // The GPP string is stored on top of the CCPA string from setUp.
        consent.edit().putString(IABKeys.IABGPP_STRING_KEY.value, "DBABLA~BVQqAAAAAgA.QA").commit()
        // Fills every UsCaData key through storeConsentingSection before initialize reads the
        // consent.
        consent.storeConsentingSection(UsCaData.IabKeys.values().map { it.keyName }, 9, "0_0")
        initialize(withKey)
        // GPP is chosen even though the CCPA string from setUp is still stored.
        assertEquals(LegalRule.GPP, LRAtsManagerHelper.legalRule)
        serviceRequests.clear()
        services = { MockResponse().setBody("""{"envelopes": [{"type": 1, "source": "ats", "value": "main"}]}""") }
        envelopeFor(LRCustomIdentifier("abc"))
        // Under GPP the query carries gpp_sid and gpp, and no ct or cv.
        assertEquals("/api/identity/v2/envelope?pid=2&it=15&iv=abc&gpp_sid=8&gpp=DBABLA~BVQqAAAAAgA.QA", onlyQuery())
    }

    /**
     * Timestamps here are in seconds and are stored multiplied by 1000. dealName gives the file
     * name that both the download URL and the stored path end with.
     */
    private fun deal(id: String) =
        """{"dealId": "$id", "dealName": "$id.filter", "marketerName": "m", "marketerEmail": "m@example.com", "status": "active",
            "version": 1, "inputSize": 1000, "sizeInBytes": 780, "dateCreated": 1767225600, "expiryDate": 4102444800, "hashCount": 4,
            "salt": "", "creator": "test", "accuracy": 0.95}"""

    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))

    /** The device's download service completes the [index]th download that the SDK enqueues with the bundled filter. */
    private fun completeDownload(index: Int): DownloadManager.Request {
        // Waits until the SDK has enqueued request number index + 1 before touching it, and relies
        // on the shadow numbering requests from 0 in enqueue order.
        awaitMain { downloads.requestCount == index + 1 }
        val request = downloads.getRequest(index.toLong())!!
        // The bundled filter is written to a fresh cache file, and the request's private
        // destination field is pointed at it by reflection. When the SDK sees the successful
        // status, it therefore reads a real filter.
        val downloaded = File(app.cacheDir, "download-$index").apply { writeBytes(File("src/main/assets/1000-hashed-binary.filter").readBytes()) }
        ReflectionHelpers.setField(request, "mDestinationUri", Uri.fromFile(downloaded))
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        return request
    }

    @Test
    fun syncDownloadsTheActiveDealsAndDealIDsComeFromTheirFilters() {
        services = { MockResponse().setBody("[${deal("deal-a")}]") }
        initialize(withKey)
        val database = LRAtsManagerHelper.databaseManager!!
        var result: Pair<BloomFilterSyncStatus?, LRError?>? = null
        // The callback only sets result, which awaitMain polls below.
        LRAtsManager.syncFilters { status, error -> result = status to error }

        val request = completeDownload(0)
        // The URL ends with the deal's dealName, and the API key from withKey travels as the
        // sdk-access-key header.
        assertEquals("https://api.filters.example/bloom-filters-mobile/bloom-filter-binary/deal-a.filter", shadowOf(request).uri.toString())
        assertTrue(android.util.Pair("sdk-access-key", "test-key") in shadowOf(request).requestHeaders)
        // The wait covers both the callback and the stored path, since filePath is set only once
        // the downloaded file has been stored.
        awaitMain { result != null && runBlocking { database.getBloomFilterForDeal("deal-a")?.filePath } != null }
        assertEquals(BloomFilterSyncStatus.FULL to null, result)
        awaitMain { LREvent.SYNC_FULL in events.events }
        val stored = runBlocking { database.getBloomFilterForDeal("deal-a") }!!
        // The filter is kept under filesDir/bloom_filters, not at the cache file the download
        // wrote.
        assertEquals(File(app.filesDir, "bloom_filters/deal-a.filter").path, stored.filePath)
        // Seconds become milliseconds: 4102444800 is stored as 4102444800000 and 1767225600 as
        // 1767225600000, while inputSize stays 1000.
        assertEquals(listOf(4102444800000, 1000L, 1767225600000), listOf(stored.expiryDate, stored.inputSize?.toLong(), stored.dateCreated))

        // The first identifier is in the bundled filter and the second is not. A miss gives an
        // empty list rather than null, and a hit is saved under the identifier's sha256.
        assertEquals(DealIDResult(listOf("deal-a"), DealIDStatus.FULL) to null, dealIDsFor(LRDealIdentifier("user3@example.com")))
        assertEquals(listOf("deal-a"), runBlocking { database.getDealIDsForUser(LRDealIdentifier("user3@example.com").sha256, null) })
        assertEquals(emptyList<String>(), dealIDsFor(LRDealIdentifier("nobody@example.com")).first?.dealIDList)

        val provider = LRAtsManagerHelper.bloomFilterProvider!!
        runBlocking {
            // With true as the argument, both statuses read offline and error even though a filter
            // is stored. With false, they follow the stored filters.
            assertEquals(DealIDStatus.OFFLINE to BloomFilterSyncStatus.ERROR, provider.getDealIDStatus(true) to provider.getBloomFilterSyncStatus(true))
            assertEquals(DealIDStatus.FULL to BloomFilterSyncStatus.FULL, provider.getDealIDStatus(false) to provider.getBloomFilterSyncStatus(false))
            // deal-b becomes active with no filter stored, so both statuses drop to PARTIAL.
            services = { MockResponse().setBody("[${deal("deal-a")}, ${deal("deal-b")}]") }
            provider.getActiveDealIds()
            assertEquals(DealIDStatus.PARTIAL to BloomFilterSyncStatus.PARTIAL, provider.getDealIDStatus(false) to provider.getBloomFilterSyncStatus(false))
            // deal-a is no longer active
            services = { MockResponse().setBody("[]") }
            provider.getActiveDealIds()
            // With no active deals, deal IDs still count as FULL. The sync stays PARTIAL because
            // deal-a is stored but no longer active.
            assertEquals(DealIDStatus.FULL to BloomFilterSyncStatus.PARTIAL, provider.getDealIDStatus(false) to provider.getBloomFilterSyncStatus(false))
            // Removing the filters of inactive deals deletes both the row and its file.
            provider.removeNonExistingBloomFilters()
            assertEquals(emptyList<BloomFilterData>(), provider.getAllBloomFilters())
            assertFalse(File(stored.filePath!!).exists())
            // active deals and none stored
            services = { MockResponse().setBody("[${deal("deal-b")}]") }
            provider.getActiveDealIds()
            // An active deal with nothing stored gives ERROR for both statuses.
            assertEquals(DealIDStatus.ERROR to BloomFilterSyncStatus.ERROR, provider.getDealIDStatus(false) to provider.getBloomFilterSyncStatus(false))

            // Expiry is compared in milliseconds against now: the row one second past is removed,
            // and the row a minute ahead is kept.
            database.saveBloomFilter(BloomFilterData("expired", expiryDate = System.currentTimeMillis() - 1000))
            database.saveBloomFilter(BloomFilterData("current", expiryDate = System.currentTimeMillis() + 60_000))
            provider.removeExpiredBloomFilters()
            assertEquals(listOf("current"), provider.getAllBloomFilters()!!.map { it.dealId })
        }
    }

    @Test
    fun aSyncWithoutCallbackFetchesNewDealsAndLinksTheStoredIdentifiers() {
        services = { MockResponse().setBody("[${deal("deal-a")}]") }
        initialize(withKey)
        val database = LRAtsManagerHelper.databaseManager!!
        var answered = false
        // This first sync stores deal-a, and the getDealIDs call below saves the user's deal IDs.
        LRAtsManager.syncFilters { _, _ -> answered = true }
        completeDownload(0)
        awaitMain { answered }
        val user = LRDealIdentifier("user3@example.com")
        assertEquals(listOf("deal-a"), dealIDsFor(user).first?.dealIDList)

        services = { MockResponse().setBody("[${deal("deal-a")}, ${deal("deal-b")}]") }
        // A sync without a callback; only the new deal-b needs a download, which gets index 1.
        LRAtsManager.syncFilters(null)
        completeDownload(1)
        // No getDealIDs call follows, so deal-b can reach the user's stored deal IDs only through
        // the sync itself.
        awaitMain { runBlocking { database.getDealIDsForUser(user.sha256, null) }?.toSet() == setOf("deal-a", "deal-b") }
    }

    @Test
    fun aDownloadThatStaysPendingIsDropped() {
        services = { MockResponse().setBody("[${deal("deal-a")}]") }
        initialize(withKey)
        val database = LRAtsManagerHelper.databaseManager!!
        var answered = false
        LRAtsManager.syncFilters { _, _ -> answered = true }
        awaitMain { downloads.requestCount == 1 }
        // The request never turns successful. The test therefore waits for the SDK to answer the
        // callback anyway and leave no row for deal-a.
        shadowOf(downloads.getRequest(0L)).status = DownloadManager.STATUS_PENDING
        awaitMain { answered && runBlocking { database.getBloomFilterForDeal("deal-a") } == null }
    }

    @Test
    fun dealIDsNeedAReadySdkAnApiKeyAndAValidIdentifier() {
        val user = LRDealIdentifier("user3@example.com")
        // Before initialize, the error names the status NOT_INITIALIZED.
        assertEquals("Error generating list of Deal IDs because SDK is not ready. SDK status: NOT_INITIALIZED", dealIDsFor(user).second?.message)
        // An SDK initialized without an API key refuses both deal IDs and filter sync.
        initialize(LRAtsConfiguration(PLACEMENT_ID))
        assertEquals(
            "Error generating list of Deal IDs, because api key is not provided during initialization of the SDK.",
            dealIDsFor(user).second?.message
        )
        assertEquals(
            null to LRError("Unable to sync bloom filters. Api key is missing."),
            answer<BloomFilterSyncStatus?, LRError?> { reply -> LRAtsManager.syncFilters { s, e -> reply(s, e) } }
        )
        LRAtsManager.resetSdk()
        // Waiting for the RESET event keeps the next initialize from overlapping the reset.
        awaitMain { LREvent.RESET in events.events }
        initialize(withKey)
        // A malformed email is rejected with its own message and no result.
        assertEquals(null to LRError("Error while getting deal IDs. Invalid email format."), dealIDsFor(LRDealIdentifier("not-an-email")))
    }
}
