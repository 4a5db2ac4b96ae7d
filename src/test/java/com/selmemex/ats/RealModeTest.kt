/*
 * Runs LRAtsManager in real mode against a ServicesStandIn that answers as country US, region CA
 * and records every request it receives. Each test first clears the shared SDK state and registers
 * a RecordingCallback. It then writes consent values into the default SharedPreferences before
 * initialize, so the SDK finds them at startup. The SDK keeps its own values in a separate
 * preferences file, read here through sdkPreferences. The tests cover fetching and reusing the
 * configuration, the message each failing start gives, the 14-day grace after a validation, data
 * calls after startup, the choice of legal rule, and the reset that a consent change sets off.
 */
package com.selmemex.ats

import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Looper
import android.util.Log
import androidx.preference.PreferenceManager
import com.selmemex.ats.model.BloomFilterSyncStatus
import com.selmemex.ats.model.DealIDResult
import com.selmemex.ats.model.DealIDStatus
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.GeoTargeting
import com.selmemex.ats.model.Geolocation
import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LRDealIdentifier
import com.selmemex.ats.model.LREmailIdentifier
import com.selmemex.ats.model.LREvent
import com.selmemex.ats.model.LegalRule
import com.selmemex.ats.model.Legislation
import com.selmemex.ats.model.SdkStatus
import com.selmemex.ats.standin.ServicesStandIn
import com.selmemex.ats.standin.ServicesStandIn.Companion.PLACEMENT_ID
import com.selmemex.ats.util.Constants.ATSKeys
import com.selmemex.ats.util.Constants.IABKeys
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RealModeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = RecordingCallback()
    private val consent = PreferenceManager.getDefaultSharedPreferences(app)
    private val sdkPreferences = app.getSharedPreferences("com.selmemex.ats.preferences", 0)
    private val placement = LRAtsConfiguration(PLACEMENT_ID)
    /**
     * Set in setUp and replaced by the logging test with one that serves a different
     * configuration.
     */
    private lateinit var standIn: ServicesStandIn

    @Before
    fun setUp() {
        // The reset comes before the callback is registered, because resetSdkState clears
        // sdkEventsCallback.
        resetSdkState()
        LRAtsManager.setAtsManagerCallback(events)
        standIn = ServicesStandIn("US", "CA").start()
    }

    @After
    fun tearDown() = standIn.close()

    /**
     * Each recorded request is a "METHOD path" string. This keeps only those for the configuration
     * host.
     */
    private fun configurationRequests() = standIn.requests.filter { "configuration.example" in it }

    /**
     * commit writes synchronously, so the value is in place before the next initialize reads it.
     */
    private fun SharedPreferences.put(key: String, value: String?) = edit().putString(key, value).commit()

    @Test
    fun initializeFetchesTheConfigurationAndChecksConsent() {
        consent.put(IABKeys.IAB_CCPA_KEY.value, "1YNN")
        // The USP string "1YNN" by itself is enough consent for the CA placement, and it selects
        // the USP1 rule.
        assertEquals(true to null, initialize(placement))
        assertEquals(SdkStatus.READY, LRAtsManager.sdkStatus)
        assertEquals(LegalRule.USP1, LRAtsManagerHelper.legalRule)
        val path = "configuration.example/$PLACEMENT_ID/ats_on_device_selmemex.json"
        // A first start asks with HEAD and then downloads with GET. The body is stored in filesDir
        // and its Last-Modified header in the SDK preferences.
        assertEquals(listOf("HEAD $path", "GET $path"), configurationRequests())
        assertTrue(File(app.filesDir, "ats_on_device_selmemex.json").readText().contains("\"pId\":2"))
        assertEquals("Wed, 01 Jul 2026 10:00:00 GMT", sdkPreferences.getString(ATSKeys.CONFIG_LAST_MODIFIED_KEY.value, null))

        // Disabling and re-enabling returns the status to NOT_INITIALIZED without clearing the
        // stored file or header. The second start then succeeds after sending only a HEAD request.
        LRAtsManager.isDisabled = true
        LRAtsManager.isDisabled = false
        standIn.requests.clear()
        assertEquals(true to null, initialize(placement))
        assertEquals(listOf("HEAD $path"), configurationRequests())
    }

    @Test
    fun initializeAnswersWhyItFails() {
        // The failures come in the order the SDK checks them. An unknown placement fails
        // validation and an empty appId is refused. A known placement with no consent written
        // fails next, then a country the placement does not enable, and then a device with no
        // network.
        assertEquals(false to LRError("Failed to validate. Provide valid appId!"), initialize(LRAtsConfiguration("unknown")))
        assertEquals(SdkStatus.ERROR, LRAtsManager.sdkStatus)
        assertEquals(false to LRError("No appId provided!"), initialize(LRAtsConfiguration("")))
        assertEquals(false to LRError("No consent provided by user!"), initialize(placement))
        standIn.country = "FR"
        assertEquals(false to LRError("Device country is not enabled in ATS placement."), initialize(placement))
        // Removing the active network info makes the device look offline to ConnectivityManager.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(
            false to LRError("Device is in offline mode. Unable to determine if device country is enabled in ATS placement."),
            initialize(placement)
        )
    }

    @Test
    fun anUnfetchableConfigurationPassesOnlyWithin14DaysOfTheLastValidation() {
        // The SDK stores the time of its last appId validation as epoch milliseconds in a String.
        fun validatedDaysAgo(days: Long) =
            sdkPreferences.put(ATSKeys.APP_ID_DATE_CHECKED_KEY.value, (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)).toString())
        // At 13 days the old validation still counts, so the unknown placement gets past
        // validation. It then fails on the country check because no configuration was fetched.
        validatedDaysAgo(13)
        // validated, but with no configuration no country is enabled
        assertEquals(false to LRError("Device country is not enabled in ATS placement."), initialize(LRAtsConfiguration("unknown")))
        // At 15 days the grace has run out, so the same placement fails validation.
        validatedDaysAgo(15)
        assertEquals(false to LRError("Failed to validate. Provide valid appId!"), initialize(LRAtsConfiguration("unknown")))
    }

    @Test
    fun dataJobsWorkAfterARealModeInitialize() {
        consent.put(IABKeys.IAB_CCPA_KEY.value, "1YNN")
        initialize(placement)
        val envelope = answer<Envelope?, LRError?> { reply -> LRAtsManager.getEnvelope(LREmailIdentifier("user2@example.com")) { e, error -> reply(e, error) } }
        // A real-mode envelope has the same 258-character length as the test-mode one.
        assertEquals(258, envelope.first?.envelope?.length)
        assertEquals(
            BloomFilterSyncStatus.FULL to null,
            answer<BloomFilterSyncStatus?, LRError?> { reply -> LRAtsManager.syncFilters { s, e -> reply(s, e) } }
        )
        assertEquals(
            DealIDResult(listOf("11111"), DealIDStatus.FULL) to null,
            answer<DealIDResult?, LRError?> { reply -> LRAtsManager.getDealIDs(LRDealIdentifier("user2@example.com")) { r, e -> reply(r, e) } }
        )
    }

    @Test
    fun gdprAndGppConsentAreReadForTheirLocations() {
        standIn.country = "DE"
        consent.put(IABKeys.IABTCF_VENDOR_CONSENTS_KEY.value, "0".repeat(96) + "1")
        consent.put(IABKeys.IABTCF_PURPOSE_CONSENTS_KEY.value, "1111111111")
        assertEquals(true to null, initialize(placement))
        // In DE, the TCF vendor and purpose strings give consent and select the GDPR rule.
        assertEquals(LegalRule.GDPR, LRAtsManagerHelper.legalRule)

        // after a reset, consent writes start nothing; in the US a GPP string with no complete
        // section falls back to the USP string
        LRAtsManager.resetSdk()
        // Waiting for RESET ensures the reset has finished before the next consent writes, which
        // would otherwise race with it.
        awaitMain { LREvent.RESET in events.events }
        standIn.country = "US"
        consent.put(IABKeys.IABGPP_STRING_KEY.value, "DBABMA~CPXxRfAPXxRfAAfKABENB-CgAAAAAAAAAAYgAAAAAAAA")
        consent.put(IABKeys.IAB_CCPA_KEY.value, "1YNN")
        assertEquals(true to null, initialize(placement))
        assertEquals(LegalRule.USP1, LRAtsManagerHelper.legalRule)
    }

    @Test
    fun legalRulesApplyInOrder() {
        consent.put(IABKeys.IAB_CCPA_KEY.value, "1YNN")
        consent.put(IABKeys.IABGPP_STRING_KEY.value, "gpp")
        initialize(placement)
        val provider = LRAtsManagerHelper.configurationProvider!!
        val configuration = provider.configuration!!
        // Each call swaps in a geoTargeting with the given targets, sets the last known country
        // and the no-legislation flag, and asks for the rule again. Legislation takes the CCPA
        // target first and the GDPR target second.
        fun rule(gdpr: GeoTargeting?, ccpa: GeoTargeting?, country: String, noLegislation: Boolean = false): LegalRule {
            provider.configuration = configuration.copy(geoTargeting = Legislation(ccpa, gdpr))
            LRAtsManagerHelper.geolocationProvider!!.lastKnownGeoLocation = Geolocation(country, "")
            LRAtsManagerHelper.hasConsentForNoLegislation = noLegislation
            return LRAtsManagerHelper.checkWhichLegalRulesApply()
        }
        val all = GeoTargeting(allCountries = true)
        val us = GeoTargeting(allCountries = false, countries = listOf("US"))
        // Cases in order. A GDPR target of all countries wins even in the US. A listed DE gives
        // GDPR. A GDPR list with allCountries null gives NONE in the US. With no GDPR target, a
        // stored GPP string gives GPP in the US. MX under all-countries CCPA gives USP1. FR
        // outside the CCPA list gives NONE.
        assertEquals(LegalRule.GDPR, rule(gdpr = all, ccpa = all, country = "US", noLegislation = true))
        assertEquals(LegalRule.GDPR, rule(gdpr = GeoTargeting(allCountries = false, countries = listOf("DE")), ccpa = null, country = "DE"))
        assertEquals(LegalRule.NONE, rule(gdpr = us.copy(allCountries = null), ccpa = all, country = "US", noLegislation = true))
        assertEquals(LegalRule.GPP, rule(gdpr = null, ccpa = all, country = "US"))
        assertEquals(LegalRule.USP1, rule(gdpr = null, ccpa = all, country = "MX"))
        assertEquals(LegalRule.NONE, rule(gdpr = null, ccpa = us, country = "FR"))
    }

    @Test
    fun aConsentChangeResetsAndReinitializes() {
        consent.put(IABKeys.IAB_CCPA_KEY.value, "1YNN")
        assertEquals(true to null, initialize(placement))
        // Waiting for the last startup event before clearing keeps startup events out of the later
        // checks.
        awaitMain { LREvent.SHOULD_SYNCHRONIZE in events.events }
        events.events.clear()
        // the outcome stays "consent"
        consent.put(IABKeys.IAB_CCPA_KEY.value, "1NNN")
        // Running the main looper delivers anything the preference change posted. None is
        // expected, because "1NNN" still consents.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<LREvent>(), events.events)

        consent.put(IABKeys.IAB_CCPA_KEY.value, "1YYN")
        // "1YYN" withdraws consent. The SDK resets and starts again, and that start fails on
        // consent, so the status ends at ERROR after RESET and LOADING.
        awaitMain { LRAtsManager.sdkStatus == SdkStatus.ERROR && LREvent.LOADING in events.events }
        assertEquals(listOf(LREvent.RESET, LREvent.LOADING), events.events)
    }

    @Test
    fun logcatShowsEveryLevelWhenTheConfigurationEnablesLogging() {
        // The default instance is closed so that one serving a changed configuration can take its
        // place.
        standIn.close()
        val configuration = File("stubs/test/placement-configuration.json").readText()
        // The flag is switched by plain text replacement. If the file's spacing differed, nothing
        // would change and the DEBUG check below would fail.
        standIn = ServicesStandIn("US", "CA", configuration.replace("\"isLoggingEnabled\": false", "\"isLoggingEnabled\": true")).start()
        consent.put(IABKeys.IAB_CCPA_KEY.value, "1YNN")
        ShadowLog.clear()
        initialize(placement)
        // DEBUG entries reach logcat only when the configuration turns logging on.
        assertTrue(ShadowLog.getLogsForTag("SelmeMexLogger").any { it.type == Log.DEBUG })
    }
}
