/*
 * Holds the process-wide state of the SDK in one singleton object and drives its lifecycle.
 * initialize builds the providers from a configuration, loads the SDK in coroutines and answers
 * waiting callers once loading ends. resetSdk, isDisabled and consent changes seen in shared
 * preferences tear the SDK down or restart it. Requests for envelopes, deal IDs, filter syncs and
 * initialization are parked in hold lists keyed by request, so callers asking for the same thing
 * share one coroutine and are all answered by the matching dispatch method. Shared status fields
 * such as sdkStatus, syncFiltersStatus and legalRule gate the public entry points. Providers are
 * picked between test-mode and regular variants, first by the configuration's test flag and later,
 * in the update helpers, by whether the fetched placement is approved.
 */
package com.selmemex.ats

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import androidx.preference.PreferenceManager
import com.selmemex.ats.bloomfilters.BloomFilterCache
import com.selmemex.ats.bloomfilters.BloomFilterNetworkProvider
import com.selmemex.ats.bloomfilters.BloomFilterProvider
import com.selmemex.ats.callbacks.LRAtsManagerCallback
import com.selmemex.ats.callbacks.LRBloomFilterSyncCallback
import com.selmemex.ats.callbacks.LRCompletionHandlerCallback
import com.selmemex.ats.callbacks.LRDealIDCallback
import com.selmemex.ats.callbacks.LREnvelopeCallback
import com.selmemex.ats.communication.RetrofitClient
import com.selmemex.ats.database.DatabaseManager
import com.selmemex.ats.deal.DealIDProvider
import com.selmemex.ats.envelopes.EnvelopeNetworkProvider
import com.selmemex.ats.envelopes.EnvelopeProvider
import com.selmemex.ats.geolocation.GeolocationProvider
import com.selmemex.ats.model.BloomFilterSyncStatus
import com.selmemex.ats.model.DealIDResult
import com.selmemex.ats.model.DealIDStatus
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LRDealIdentifier
import com.selmemex.ats.model.LREvent
import com.selmemex.ats.model.LRIdentifierData
import com.selmemex.ats.model.LegalRule
import com.selmemex.ats.model.SdkStatus
import com.selmemex.ats.persistance.SharedPreferencesStorage
import com.selmemex.ats.storage.ConfigurationStorage
import com.selmemex.ats.testmode.TestModeBloomFilterProvider
import com.selmemex.ats.testmode.TestModeConfigurationProvider
import com.selmemex.ats.testmode.TestModeConfigurationStorage
import com.selmemex.ats.testmode.TestModeDealIDProvider
import com.selmemex.ats.testmode.TestModeEnvelopeNetworkProvider
import com.selmemex.ats.testmode.TestModeGeolocationProvider
import com.selmemex.ats.util.ConsentHandler
import com.selmemex.ats.util.ConsentTypeProvider
import com.selmemex.ats.util.Constants
import com.selmemex.ats.util.SelmeMexLoggingHandler
import com.selmemex.ats.util.NetworkHandler
import com.selmemex.ats.util.logD
import com.selmemex.ats.util.logE
import com.selmemex.ats.util.logI
import com.selmemex.ats.util.logW
import java.io.File
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Being a Kotlin object, there is exactly one set of these fields per process, so state written by
 * one entry point, such as sdkStatus or a hold list, is seen by every other caller.
 */
@SuppressLint("StaticFieldLeak")
internal object LRAtsManagerHelper {

    // internal variables
    // Using a raw context could lead to potential memory leak. This rule is here to inform
    // developers about this risk.
    internal var context: Context? = null
    /**
     * Created once together with the object; resetProviders does not touch it, so the same
     * observer instance survives resets.
     */
    internal val lifecycleObserver = LRBackgroundObserver()
    /**
     * Set by initialize before its loading coroutine starts, and compared with == against the
     * configuration passed to later initialize calls. resetProviders leaves it in place, which
     * lets resetAndInitialize reuse it.
     */
    internal var lrConfiguration: LRAtsConfiguration? = null
    /**
     * The provider fields are built by initializeHelpers and set to null by resetProviders. Every
     * use goes through ?., so a call made while they are null yields null, false or a fallback
     * value instead of throwing.
     */
    internal var configurationStorage: ConfigurationStorage? = null
    internal var configurationProvider: ConfigurationProvider? = null
    internal var envelopeProvider: EnvelopeProvider? = null
    internal var geolocationProvider: GeolocationProvider? = null
    /**
     * In regular mode initializeHelpers leaves this null; updateBloomFilterHelpers creates it once
     * the placement approval of the fetched configuration is known.
     */
    internal var bloomFilterProvider: BloomFilterProvider? = null
    /**
     * Filled in the same way as bloomFilterProvider: immediately in test mode, otherwise later by
     * updateBloomFilterHelpers.
     */
    internal var dealIDProvider: DealIDProvider? = null
    internal var networkHandler: NetworkHandler? = null
    /**
     * Holds a single listener at a time: setAtsManagerCallback replaces it and
     * removeAtsManagerCallback clears it.
     */
    internal var sdkEventsCallback: LRAtsManagerCallback? = null
    /**
     * Written by readCcpaConsent, which sets it to USP1 every time CCPA consent is read, including
     * when hasConsent falls back to CCPA for GPP.
     */
    internal var legalRule: LegalRule? = null
    internal var dealIDStatus: DealIDStatus? = null
    /**
     * Anyone may read it, but only this module writes it. initialize moves NOT_INITIALIZED or
     * ERROR to LOADING, callSdkReady sets READY, and isDisabled switches between DISABLED and
     * NOT_INITIALIZED.
     */
    var sdkStatus: SdkStatus = SdkStatus.NOT_INITIALIZED
        internal set

    /**
     * Written by checkIfDealIdStatusChanged, needToRefreshBloomFilters and onSyncFiltersError; it
     * stays null until one of them runs.
     */
    internal var syncFiltersStatus: BloomFilterSyncStatus? = null
    /**
     * Read by checkWhichLegalRulesApply, where it outranks GPP and USP1, and by hasConsent for
     * LegalRule.NONE.
     */
    internal var hasConsentForNoLegislation = false
    internal var appInForeground = false
    /**
     * The observer runs after every assignment but acts only on a real change, so setting true
     * twice dispatches DISABLED once. The status is set before the event is sent, so listeners
     * already see DISABLED. cancelCoroutines then stops tracked work, but not resetSdkJob.
     */
    internal var isDisabled by Delegates.observable(false) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            if (newValue) {
                sdkStatus = SdkStatus.DISABLED
                dispatchEvent(LREvent.DISABLED)
                cancelCoroutines()
                logW(this, "SDK has been disabled")
            } else {
                // Re-enabling rebuilds nothing: providers stay as they are, and the caller must
                // call initialize again, which accepts NOT_INITIALIZED.
                sdkStatus = SdkStatus.NOT_INITIALIZED
                logW(
                    this,
                    "SDK has been enabled. Please initialize it in order to start using it again."
                )
            }
        }
    }

    // requests on hold
    private val syncFiltersRequestsOnHold = mutableListOf<LRBloomFilterSyncCallback?>()
    /**
     * Keyed by identifier equality. The map is concurrent, but the check-then-insert in
     * isEnvelopeAlreadyRequestedForIdentifier and the drain in dispatchGetEnvelopeResult both lock
     * on the map. That way two callers for the same identifier cannot both start a fetch.
     */
    private val envelopeRequestsOnHold = ConcurrentHashMap<LRIdentifierData, ArrayList<LREnvelopeCallback>>()
    /**
     * Filled by isDealIDAlreadyRequestedForIdentifier and drained per key by
     * dispatchGenerateDealIDResult.
     */
    private val dealIDRequestsOnHold = HashMap<String, ArrayList<LRDealIDCallback>>()
    /**
     * Gets a callback from initialize in the LOADING branch (same configuration) and in the
     * NOT_INITIALIZED or ERROR branch; dispatchSdkResult drains it.
     */
    private val initRequestsOnHold = mutableListOf<LRCompletionHandlerCallback>()

    // Private variables
    private var consentHandler: ConsentHandler? = null
    private var sharedPreferencesStorage: SharedPreferencesStorage? = null
    private var consentTypeProvider: ConsentTypeProvider? = null
    /**
     * Built by initializeHelpers with the test-mode flag; deleteSDKData opens its own instance
     * instead of using this one.
     */
    internal var databaseManager: DatabaseManager? = null
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; without a
     * strong reference the listener could be collected and consent changes would go unnoticed.
     */
    private var sharedPreferenceListener:
            SharedPreferences.OnSharedPreferenceChangeListener? = null

    // coroutines on hold
    private var loadSdkJob: Job? = null
    private var syncFiltersJob: Job? = null
    private var getEnvelopeJob: Job? = null
    private var getDealIDsJob: Job? = null
    private var checkConsentJob: Job? = null
    /**
     * Joined by initialize and resetAndInitialize before they rebuild anything, and deliberately
     * missing from cancelCoroutines.
     */
    private var resetSdkJob: Job? = null

    /**
     * Only the five tracked jobs are cancelled. Coroutines started in fresh scopes, such as event
     * and error dispatch, identifier deletion, the initialize coroutine and resets, keep running.
     */
    internal fun cancelCoroutines() {
        loadSdkJob?.cancel()
        syncFiltersJob?.cancel()
        getEnvelopeJob?.cancel()
        getDealIDsJob?.cancel()
        checkConsentJob?.cancel()
    }

    /**
     * Called from the initialize coroutine; runs on the main dispatcher in its own scope, so no
     * job is kept for it.
     */
    private fun deleteAllIdentifiers() {
        // Scope job used as this should not be cancelled in any case
        CoroutineScope(Dispatchers.Main).launch {
            deleteAllIdentifiersTask()
        }
    }

    /**
     * This method does not check the error when generating deal ids. It just checks the kind of filters
     * stored in the database and saves it as a sync status:
     * DealIDStatus.FULL - full filters
     * DealIDStatus.PARTIAL - partial filters
     * DealIDStatus.OFFLINE - missing filters and device is offline
     * DealIDStatus.ERROR - when an error occurs and it's unknown what filters are stored
     */
    internal suspend fun checkIfDealIdStatusChanged(): DealIDStatus? {
        // If networkHandler is null, hasInternet() == false evaluates to false, so the offline
        // flag is true only when a handler exists and reports no connection. A null provider makes
        // the result ERROR.
        val dealIdStatus = bloomFilterProvider?.getDealIDStatus(networkHandler?.hasInternet() == false)
            ?: DealIDStatus.ERROR

        // FULL and PARTIAL only record the status and fire an event. OFFLINE and every other
        // status also answer and clear all held sync callbacks with an error before SYNC_ERROR is
        // fired.
        when (dealIdStatus) {
            DealIDStatus.FULL -> {
                syncFiltersStatus = BloomFilterSyncStatus.FULL
                dispatchEvent(LREvent.SYNC_FULL)
            }
            DealIDStatus.PARTIAL -> {
                syncFiltersStatus = BloomFilterSyncStatus.PARTIAL
                dispatchEvent(LREvent.SYNC_PARTIAL)
            }
            DealIDStatus.OFFLINE -> {
                // The sync status becomes ERROR, but the returned deal status stays OFFLINE, so
                // the caller can still tell the two failure cases apart.
                syncFiltersStatus = BloomFilterSyncStatus.ERROR
                dispatchSyncFiltersResult(
                    null,
                    LRError("Failed to sync bloom filters. No internet connection.")
                )
                dispatchEvent(LREvent.SYNC_ERROR)
            }
            else -> {
                syncFiltersStatus = BloomFilterSyncStatus.ERROR
                dispatchSyncFiltersResult(
                    null,
                    LRError("Unable to sync bloom filters. Error occurred.")
                )
                dispatchEvent(LREvent.SYNC_ERROR)
            }
        }

        return dealIdStatus
    }

    /**
     * This method is used to determine if we have already saved the callback for an identifier type and value.
     */

    private fun isEnvelopeAlreadyRequestedForIdentifier(
        identifier: LRIdentifierData,
        callback: LREnvelopeCallback
    ): Boolean {
        // A hit appends the callback to the waiting list and returns true, so the caller starts no
        // second fetch. A miss stores a new list with this callback first, so the later dispatch
        // answers it too. For example, two getEnvelope calls for the same identifier: the first
        // gets false and launches, the second gets true and waits, and one dispatch answers both.
        synchronized(envelopeRequestsOnHold) {
            val lrIdentifier = envelopeRequestsOnHold.keys
                .find {
                    it == identifier
                }

            lrIdentifier?.let {
                val requestsOnHold = envelopeRequestsOnHold[it]
                requestsOnHold?.add(callback)
                logW(this, "Fetching envelope already in progress.")
                return true
            }

            envelopeRequestsOnHold[identifier] = arrayListOf(callback)
            return false
        }
    }

    /**
     * An empty identifier map is answered through dispatchGetEnvelopeResult, which delivers the
     * error to every callback waiting on identifierData and removes that entry. identifierType is
     * only passed on to the task.
     */
    internal fun getEnvelopeForIdentifier(
        identifier: HashMap<String, String?>,
        identifierType: Int,
        identifierData: LRIdentifierData
    ) {
        if (identifier.isEmpty()) {
            logE(this, "All identifiers provided are null or empty")
            dispatchGetEnvelopeResult(
                null,
                LRError("All identifiers provided are null or empty"),
                identifierData
            )
            return
        }

        // The job is kept so it can be cancelled through cancelCoroutines().
        getEnvelopeJob = CoroutineScope(Dispatchers.Main).launch {
            getEnvelopeForIdentifierTask(identifierData, identifier, identifierType)
        }
    }

    /**
     * This method is used to determine if we have already saved the callback for an identifier type and value.
     */
    internal fun isDealIDAlreadyRequestedForIdentifier(
        identifierDeal: String,
        callback: LRDealIDCallback
    ): Boolean {
        // Works like the envelope variant but without a lock: on a hit the callback joins the
        // existing list and true is returned; otherwise a new list is created and false is
        // returned.
        dealIDRequestsOnHold.keys.find {
            it == identifierDeal
        }?.let {
            val requestsOnHold = dealIDRequestsOnHold[it]
            requestsOnHold?.add(callback)
            logW(this, "Generating deal IDs already in progress.")
            return true
        }

        dealIDRequestsOnHold[identifierDeal] = arrayListOf(callback)
        return false
    }

    /**
     * Launches the coroutine that loads the SDK. The job is kept so it can be cancelled.
     */
    private fun loadSdk() {
        // Runs loadSdkTask on the main dispatcher; only the last launch is kept in loadSdkJob.
        loadSdkJob = CoroutineScope(Dispatchers.Main).launch {
            loadSdkTask()
        }
    }

    /**
     * Both failure paths first dispatch the error to the events listener and then throw
     * IllegalArgumentException, so the listener and the calling coroutine both see the failure. A
     * failed or missing fetch is fatal only when isAppIdExpired holds. For example, with a last
     * success three days ago, loading goes on.
     */
    internal suspend fun fetchConfiguration() {
        // isNullOrEmpty also covers a null configuration and a null configurationId.
        if (lrConfiguration?.configurationId.isNullOrEmpty()) {
            dispatchError(LRError("No appId provided!"))
            throw IllegalArgumentException("No appId provided!")
        }

        val fetchConfiguration = configurationProvider?.fetchConfiguration()

        // Fails when the configuration couldn't be fetched and the appId has expired.
        if (fetchConfiguration == null || fetchConfiguration.not()) {
            if (isAppIdExpired()) {
                dispatchError(LRError("Failed to validate. Provide valid appId!"))
                throw IllegalArgumentException("Failed to validate. Provide valid appId!")
            }
        }

        logD(this, "Configuration loaded.")
        // Calendar.getInstance().time.time is epoch milliseconds; it is stored as a string and
        // read back with toLong by isAppIdExpired.
        sharedPreferencesStorage?.saveLastAppIdTime(Calendar.getInstance().time.time.toString())
        // Logging is turned on only when the fetched configuration explicitly enables it; a
        // missing configuration turns it off.
        SelmeMexLoggingHandler.isLoggingEnabled = configurationProvider?.configuration?.isLoggingEnabled == true

    }

    /**
     * The error is logged right away, but delivered in a fresh, untracked coroutine, so errors
     * raised after cancelCoroutines still reach the listener.
     */
    private fun dispatchError(error: LRError) {
        logE(this, error.message)
        // Scope job used as this should not be cancelled in any case
        CoroutineScope(Dispatchers.Main).launch {
            dispatchErrorTask(error)
        }
    }

    /**
     * Delivered in its own untracked scope, so events such as DISABLED still go out while tracked
     * jobs are being cancelled.
     */
    internal fun dispatchEvent(event: LREvent) {
        // Scope job used as this should not be cancelled in any case
        CoroutineScope(Dispatchers.Main).launch {
            dispatchEventTask(event)
        }
    }

    /**
     * If sdk is running in test mode than this methods returns true.
     * If not then method gets the configuration data and checks if user country code is included in the list of
     * enabled countries in ATS placement.
     */
    internal suspend fun checkIfCountryIsAtsEnabled(): Boolean {
        // Test mode returns before any network check or geolocation lookup.
        if (lrConfiguration?.isTestMode == true) {
            return true
        }

        // A missing configuration leaves this null, which makes the final result false.
        val enabledCountries = configurationProvider?.configuration?.atsEnabledCountries
        logD(this, "ATS enabled countries are: $enabledCountries")

        lrConfiguration?.let {
            if (!it.isTestMode) {
                // Builds a fresh NetworkHandler from context instead of using the field. When
                // offline it throws IllegalArgumentException, so callers must be ready to catch
                // it. The check is skipped when lrConfiguration is null.
                val networkHandler = NetworkHandler(context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)
                if (!networkHandler.hasInternet()) {
                    throw IllegalArgumentException("Device is in offline mode. Unable to determine if device country is enabled in ATS placement.")
                }
            }
        }

        // Unlike handleGeolocation, this asks the provider for a geolocation instead of reading
        // the last known one.
        val lrGeolocation = geolocationProvider?.getGeolocation()
        logD(this, "User country is: $lrGeolocation")

        // Example: enabled countries DE and FR with user country FR gives true; a null list gives
        // false.
        return enabledCountries?.contains(lrGeolocation?.country) == true
    }

    /**
     * Checks which legal rules apply to current user.
     * Logic is following:
     *
     * 1) If placement is GDPR targeted.
     *  a) Returns GDPR if placement isAllCountries is set to true.
     *  b) Returns GDPR if user country and region is enabled in GDPR.
     *
     * 2) Returns None legislation if consent for no legislation is given.
     *
     * 3) Returns GPP if user is located in US and GPP string exists.
     *
     * 4) If placement is USP1 targeted.
     *  a) Returns USP1 if placement isAllCountries is set to true.
     *  b) Returns USP1 if user country and region is enabled in USP1.
     *
     * 5) Returns None legislation if none of the above matches
     */

    internal fun checkWhichLegalRulesApply(): LegalRule {
        // The branches are evaluated top-down and the first match wins. A missing GDPR block
        // leaves allCountries null, which matches neither GDPR branch. Example: gdpr.allCountries
        // false and the user in a listed GDPR country gives GDPR even if consent for no
        // legislation was given. Otherwise that consent yields NONE before GPP or USP1 are
        // checked.
        return when {
            /*1*/
            configurationProvider?.configuration?.geoTargeting?.gdpr?.allCountries == true -> LegalRule.GDPR
            // Because of the && short circuit, handleGeolocation runs only when allCountries is
            // explicitly false.
            configurationProvider?.configuration?.geoTargeting?.gdpr?.allCountries == false &&
                    handleGeolocation(isGdpr = true) -> LegalRule.GDPR

            /*2*/
            hasConsentForNoLegislation -> LegalRule.NONE

            /*3*/
            usGppApplies() -> LegalRule.GPP

            /*4*/
            configurationProvider?.configuration?.geoTargeting?.ccpa?.allCountries == true -> LegalRule.USP1

            configurationProvider?.configuration?.geoTargeting?.ccpa?.allCountries == false &&
                    handleGeolocation(isGdpr = false) -> LegalRule.USP1

            else -> LegalRule.NONE
        }
    }

    private fun usGppApplies(): Boolean {
        // Needs both an exact "US" country on the last known location and a non-blank GPP string.
        return geolocationProvider?.lastKnownGeoLocation?.country == "US" && gppStringExists()
    }

    private fun gppStringExists(): Boolean {
        // With no storage the lookup is null, isNullOrBlank is true, and the result is false.
        return !sharedPreferencesStorage?.getIabGPPString().isNullOrBlank()
    }

    /**
     * Reads only the last known geolocation and fetches nothing. isGdpr selects the GDPR or CCPA
     * targeting block; a missing block or country list gives false.
     */
    private fun handleGeolocation(isGdpr: Boolean): Boolean {
        val lrGeolocation = geolocationProvider?.lastKnownGeoLocation
        logD(this, "Your country and region is: $lrGeolocation")

        val geoTargeting = if (isGdpr) {
            configurationProvider?.configuration?.geoTargeting?.gdpr
        } else {
            configurationProvider?.configuration?.geoTargeting?.ccpa
        }
        return geoTargeting?.countries?.contains(geolocationProvider?.lastKnownGeoLocation?.country) == true
    }

    /**
     * In test mode every rule counts as consented. The when covers every LegalRule value, so no
     * else branch is needed.
     */
    internal fun hasConsent(legalRule: LegalRule): Boolean {
        logD(this, "Checking consent for ${legalRule.logMessage}...")

        if (lrConfiguration?.isTestMode == true) {
            return true
        }

        return when (legalRule) {
            LegalRule.NONE -> {
                hasConsentForNoLegislation
            }

            LegalRule.GDPR -> {
                readGdprConsent()
            }

            LegalRule.USP1 -> {
                readCcpaConsent()
            }

            LegalRule.GPP -> {
                // When the GPP check yields null (for example, no consentHandler), the CCPA string
                // decides, and that read also sets legalRule to USP1.
                readGppConsent() ?: readCcpaConsent()
            }
        }
    }

    /**
     * Reads the current vendor and purpose strings from storage on every call; a missing handler
     * means no consent.
     */
    private fun readGdprConsent(): Boolean = consentHandler?.hasConsent(
        sharedPreferencesStorage?.getVendorConsents(),
        sharedPreferencesStorage?.getPurposeConsents()
    ) ?: false

    private fun readCcpaConsent(): Boolean {
        // Side effect: any read of CCPA consent records USP1 as the applying rule.
        legalRule = LegalRule.USP1
        return consentHandler?.hasConsent(sharedPreferencesStorage?.getIabCCPA()) ?: false
    }

    private fun readGppConsent(): Boolean? {
        return consentHandler?.hasGppConsent(geolocationProvider?.lastKnownGeoLocation)
    }

    /**
     * Returns false without touching the provider when there is neither an API key nor active test
     * mode. Otherwise it records the provider's sync status and asks for a refresh unless filters
     * are FULL; a null provider gives a null status and therefore true.
     */
    internal suspend fun needToRefreshBloomFilters(): Boolean {
        if (!isApiKeyProvided() && !isTestModeActive()) {
            return false
        }

        bloomFilterProvider?.getActiveDealIds()
        val bloomFilterSyncStatus = bloomFilterProvider?.getBloomFilterSyncStatus(
            networkHandler?.hasInternet() == false
        )
        syncFiltersStatus = bloomFilterSyncStatus

        // A refresh is needed unless full filters are stored.
        if (bloomFilterSyncStatus != BloomFilterSyncStatus.FULL) {
            return true
        }

        return false
    }

    /**
     * A null configuration, a null key or an empty key all count as not provided.
     */
    internal fun isApiKeyProvided(): Boolean {
        return lrConfiguration?.apiKey?.isNotEmpty() == true
    }

    /**
     * True when lrConfiguration is null or its test flag is true, or when the fetched
     * configuration is missing or its placement is not approved. Example: test flag false and
     * placement approved gives false; test flag false before any configuration is fetched gives
     * true.
     */
    internal fun isTestModeActive(): Boolean {
        return lrConfiguration?.isTestMode != false ||
                configurationProvider?.configuration?.isPlacementApproved != true
    }

    /**
     * The status is set to READY before the event and the held callbacks are answered, so a
     * callback that calls getEnvelope right away is not refused.
     */
    internal fun callSdkReady() {
        sdkStatus = SdkStatus.READY
        logD(this, "SDK status: $sdkStatus")
        dispatchEvent(LREvent.READY)
        dispatchSdkResult(true, null)
    }

    internal fun dispatchSdkResult(success: Boolean, error: LRError?) {
        // The list is copied and cleared before the held initialize callers are answered, each
        // exactly once, so a caller that initializes again is queued for the next result.
        val callbacks = ArrayList(initRequestsOnHold)
        initRequestsOnHold.clear()
        callbacks.forEach {
            it.invoke(success, error)
        }
    }

    /**
     * Under the map lock the entry is removed before anyone is answered, so a callback that
     * requests the same identifier again starts a new fetch. The lock is reentrant, so that call
     * may happen on the same thread. The test-only warning is logged after each callback, and only
     * when approval is explicitly false.
     */
    internal fun dispatchGetEnvelopeResult(envelope: Envelope?, error: LRError?, lrIdentifier: LRIdentifierData) {
        synchronized(envelopeRequestsOnHold) {
            val requestsOnHold = envelopeRequestsOnHold[lrIdentifier]
            envelopeRequestsOnHold.remove(lrIdentifier)

            requestsOnHold?.forEach {
                it.invoke(envelope, error)
                val isPlacementApproved = configurationProvider?.configuration?.isPlacementApproved == false
                if (isPlacementApproved) {
                    logW(
                        this,
                        "Placement is not approved yet. Returned envelope is not functional and it's for test purposes only."
                    )
                }
            }
        }
    }

    /**
     * Answers only the given callback, not the held list, and sets the sync status to ERROR even
     * though no sync ran.
     */
    private fun onSyncFiltersError(errorMessage: String, callback: LRBloomFilterSyncCallback?) {
        syncFiltersStatus = BloomFilterSyncStatus.ERROR
        logE(this, errorMessage)
        callback?.invoke(null, LRError(errorMessage))
    }

    /**
     * The list is copied and cleared before callbacks run, so a callback that calls syncFilters
     * again starts a new sync rather than joining the finished one. Null callbacks are skipped.
     */
    internal fun dispatchSyncFiltersResult(result: BloomFilterSyncStatus?, error: LRError?) {
        val callbacks = ArrayList(syncFiltersRequestsOnHold)
        syncFiltersRequestsOnHold.clear()
        callbacks.forEach { callback ->
            callback?.invoke(result, error)
        }
    }

    /**
     * Answers only this caller; waiting deal ID callbacks in the hold map are left untouched.
     */
    private fun onGetDealIdsError(errorMessage: String, callback: LRDealIDCallback) {
        logE(this, errorMessage)
        callback.invoke(null, LRError(errorMessage))
    }

    /**
     * The entry is removed before answering, so a repeated request from inside a callback is
     * treated as new. An identifier with no entry answers nobody.
     */
    internal fun dispatchGenerateDealIDResult(dealIDResult: DealIDResult?, error: LRError?, lrIdentifier: String) {
        val onHoldRequest = dealIDRequestsOnHold[lrIdentifier]
        dealIDRequestsOnHold.remove(lrIdentifier)

        onHoldRequest?.forEach {
            it.invoke(dealIDResult, error)
            val isPlacementApproved = configurationProvider?.configuration?.isPlacementApproved == false
            if (isPlacementApproved) {
                logW(
                    this,
                    "Placement is not approved yet. Returned dealIDs are not functional and are for test purposes only."
                )
            }
        }
    }

    /**
     * Without a context, the error is dispatched and every provider is cleared. In test mode every
     * provider is built here. In regular mode the envelope network provider, the bloom filter
     * provider and the deal ID provider are left null until the update helpers know whether the
     * placement is approved.
     */
    private fun initializeHelpers(configuration: LRAtsConfiguration) {
        if (context == null) {
            dispatchError(LRError("Application context is not available"))
            resetProviders()
            return
        }

        // Is test mode active
        val isTestMode = configuration.isTestMode
        // -- Network layers --
        val retrofitClient =
            RetrofitClient("https://configuration.example/" + configuration.configurationId + '/')

        // Two preference stores back SharedPreferencesStorage. The default store is the same one
        // the consent listener is registered on.
        val sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context!!)

        val sharedNoBackupPreferences =
            context!!.applicationContext?.getSharedPreferences(
                "com.selmemex.ats.preferences",
                Context.MODE_PRIVATE
            )

        sharedPreferencesStorage = SharedPreferencesStorage(
            sharedPreferences,
            sharedNoBackupPreferences
        )

        // configurationStorage is assigned here, which is why the provider constructors below can
        // use !! on it.
        configurationStorage = if (isTestMode) {
            TestModeConfigurationStorage(context!!)
        } else {
            ConfigurationStorage(context!!)
        }

        // -- Configuration --
        configurationProvider = if (isTestMode) {
            TestModeConfigurationProvider(
                retrofitClient,
                configurationStorage!!,
                sharedPreferencesStorage
            )
        } else {
            ConfigurationProvider(
                retrofitClient,
                configurationStorage!!,
                sharedPreferencesStorage
            )
        }

        // -- Geolocation --
        geolocationProvider = if (isTestMode) {
            TestModeGeolocationProvider(
                RetrofitClient("https://geolocation.example")
            )
        } else {
            GeolocationProvider(RetrofitClient("https://geolocation.example"))
        }

        // -- Consent --
        consentHandler = ConsentHandler(
            sharedPreferencesStorage?.getIabCCPA(),
            sharedPreferencesStorage?.getPurposeConsents(),
            sharedPreferencesStorage?.getVendorConsents(),
            sharedPreferencesStorage?.getIabGPPString(),
            sharedPreferencesStorage
        )

        consentTypeProvider = ConsentTypeProvider(sharedPreferencesStorage)

        // -- Envelopes --
        val envelopeNetworkProvider = if (isTestMode) TestModeEnvelopeNetworkProvider(
            RetrofitClient("https://envelopes.example/api/"),
            configurationProvider,
            consentTypeProvider
        ) else null

        // -- Bloom filters & Deal ids --
        val client = RetrofitClient("https://filters.example/bloom-filters-mobile/")
        val downloadManager = context!!.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
        val resolver = context!!.contentResolver
        val bloomFilterPath = File(context!!.filesDir?.absolutePath + "/bloom_filters/")
        val filtersNetworkProvider =
            BloomFilterNetworkProvider(
                configurationProvider,
                configuration,
                client,
                downloadManager,
                resolver,
                bloomFilterPath
            )

        // -- Database --
        databaseManager = DatabaseManager(context!!, isTestMode)

        bloomFilterProvider = if (isTestMode) TestModeBloomFilterProvider(
            filtersNetworkProvider,
            BloomFilterCache(databaseManager),
            configurationStorage
        )
        else null

        dealIDProvider = if (isTestMode) TestModeDealIDProvider(databaseManager) else null
        networkHandler =
            NetworkHandler(context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)
        // The envelope provider always exists, though its network provider may be null until
        // updateEnvelopeHelpers runs.
        envelopeProvider =
            EnvelopeProvider(envelopeNetworkProvider, databaseManager, configurationProvider)
    }

    /**
     * Builds its own storage and database objects from context, so it works whether or not
     * resetProviders has cleared the fields; with no context it does nothing. It removes every
     * ATSKeys preference key, the on-device configuration file and the bloom filter and log
     * folders, then empties four database tables.
     */
    internal suspend fun deleteSDKData() {
        context?.let { mContext ->
            val configurationStorage = ConfigurationStorage(mContext)
            val sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(mContext)
            val sharedNoBackupPreferences =
                mContext.applicationContext?.getSharedPreferences(
                    "com.selmemex.ats.preferences",
                    Context.MODE_PRIVATE
                )
            val sharedPreferencesStorage = SharedPreferencesStorage(
                sharedPreferences,
                sharedNoBackupPreferences
            )
            val databaseManager = DatabaseManager(mContext, false)

            for (key in Constants.ATSKeys.values()) {
                sharedPreferencesStorage.deleteKey(key.value)
            }

            configurationStorage.deleteFile(
                mContext.filesDir?.absolutePath?.let {
                    it + "/ats_on_device_selmemex.json/"
                }
            )
            configurationStorage.deleteFolder(
                mContext.filesDir?.absolutePath + "/bloom_filters/"
            )
            configurationStorage.deleteFolder(
                mContext.filesDir?.absolutePath + "/logs/"
            )
            databaseManager.deleteAllBloomFilters()
            databaseManager.deleteAllIdentifiers()
            databaseManager.deleteAllIdentifierDeals()
            databaseManager.deleteAllEnvelopes()
        }
    }

    /**
     * Clears only providers and storage. lrConfiguration, sdkStatus, the hold lists, the events
     * callback, context and the registered preference listener are all kept; initializeHelpers
     * rebuilds what was cleared.
     */
    internal fun resetProviders() {
        bloomFilterProvider = null
        dealIDProvider = null
        envelopeProvider = null
        configurationProvider = null
        geolocationProvider = null
        consentHandler = null
        consentTypeProvider = null
        databaseManager = null
        networkHandler = null

        configurationStorage = null
        sharedPreferencesStorage = null
    }

    /**
     * Registers shared preferences listener to get updates about GDPR and CCPA consents
     * and their changes. If a relevant consent changes, we call resetAndInitialize().
     */
    private fun addSharedPreferencesListener() {
        // Called for any key written to the default preferences; it acts only when the key is
        // observed and its consent value really differs.
        sharedPreferenceListener =
            SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                if (Constants.consentKeysObserved.contains(key) && isConsentChanged(key)) {
                    resetAndInitialize()
                }
            }

        context?.let { mContext ->
            PreferenceManager.getDefaultSharedPreferences(mContext)
                ?.registerOnSharedPreferenceChangeListener(
                    sharedPreferenceListener
                )
        }
    }

    /**
     * resetSdk runs first so that resetSdkJob already refers to the new reset job when the IO
     * coroutine joins it. With no stored configuration, only the reset happens.
     */
    private fun resetAndInitialize() {
        // initialize is called only once the reset job has finished, so it finds the SDK not
        // initialized. The completion result is ignored.
        resetSdk()
        CoroutineScope(Dispatchers.IO).launch {
            resetSdkJob?.join()
            lrConfiguration?.let {
                initialize(it) { _, _ -> }
            }
        }
        logD(this, "User consent has been changed. SDK is automatically reinitialized.")
    }

    /**
     * Maps each observed key to the matching comparison in consentHandler. Either GDPR key
     * re-checks vendor and purpose strings together. Unknown keys, or a missing handler, count as
     * unchanged.
     */
    private fun isConsentChanged(key: String?): Boolean {
        return when (key) {
            Constants.IABKeys.IAB_CCPA_KEY.value -> {
                consentHandler?.didCCPAConsentChange(
                    sharedPreferencesStorage?.getIabCCPA()
                ) ?: false
            }

            Constants.IABKeys.IABTCF_VENDOR_CONSENTS_KEY.value, Constants.IABKeys.IABTCF_PURPOSE_CONSENTS_KEY.value -> {
                consentHandler?.didGDPRConsentChange(
                    sharedPreferencesStorage?.getVendorConsents(),
                    sharedPreferencesStorage?.getPurposeConsents()
                ) ?: false
            }

            Constants.IABKeys.IABGPP_STRING_KEY.value -> {
                consentHandler?.didGPPConsentChange(
                    sharedPreferencesStorage?.getIabGPPString()
                ) ?: false
            }

            else -> {
                false
            }
        }
    }

    /**
     * The file-logging flag is copied as-is and may be null. A NullPointerException while building
     * the path is sent to the events listener instead of being thrown. When file logging is off,
     * setupLoggingToFileTask runs on IO in its own untracked scope.
     */
    private fun setupLoggingToFile() {
        SelmeMexLoggingHandler.isLoggingToFileEnabled = lrConfiguration?.logToFileEnabled

        try {
            SelmeMexLoggingHandler.logFilePath =
                File(
                    context?.filesDir?.absolutePath + "/logs/"
                )
        } catch (exception: NullPointerException) {
            exception.localizedMessage?.let {
                dispatchError(LRError(it))
            }
        }

        if (lrConfiguration?.logToFileEnabled == true) {
            logW(
                this,
                "Logging is enabled. Location of the log files is ${context?.filesDir?.absolutePath}/logs/"
            )
        } else {
            // Scope job used as this should not be cancelled in any case
            CoroutineScope(Dispatchers.IO).launch {
                setupLoggingToFileTask()
            }
        }
    }

    /**
     * Checks in shared preferences if appId has a valid value.
     * It compares current time and last time of a successful network call and application id fetch.
     */
    private fun isAppIdExpired(): Boolean {
        // A missing or empty stored time counts as expired. On a first run, a failed configuration
        // fetch therefore stops initialization.
        sharedPreferencesStorage?.getLastAppIdTime().let {
            val lastTime = if (it.isNullOrEmpty()) {
                return true
            } else {
                it
            }
            // 14 days in milliseconds
            val isExpired = Calendar.getInstance().time.time - lastTime.toLong() > 1209600000L
            // Worked example: stored "1000", current time 1209601001, difference 1209600001, which
            // is above the limit, so expired. A difference of exactly 14 days is not expired.
            return isExpired
        }
    }

    /**
     * Registers the lifecycle observer to listen to application background and foreground states.
     */
    private fun addLifecycleListener() {
        // Runs addLifecycleListenerTask on the main dispatcher in an untracked scope.
        CoroutineScope(Dispatchers.Main).launch {
            addLifecycleListenerTask()
        }
    }

    /**
     * Acts only when an envelope provider exists but lacks a network provider, and never replaces
     * an existing one. Approval explicitly false picks the test provider; approval true or unknown
     * picks the regular one.
     */
    internal fun updateEnvelopeHelpers() {
        if (envelopeProvider?.networkProvider == null && envelopeProvider != null) {
            val networkProvider = if (configurationProvider?.configuration?.isPlacementApproved == false) {
                logW(
                    this,
                    "Placement is still not approved. All output generated by the SDK will be based on mocked data and should be used only for testing purposes."
                )
                TestModeEnvelopeNetworkProvider(
                    RetrofitClient("https://envelopes.example/api/"),
                    configurationProvider,
                    consentTypeProvider
                )
            } else {
                EnvelopeNetworkProvider(
                    RetrofitClient("https://envelopes.example/api/"),
                    configurationProvider,
                    consentTypeProvider
                )
            }
            envelopeProvider?.networkProvider = networkProvider
        }
    }

    /**
     * Builds the bloom filter provider only if none exists, and likewise the deal ID provider
     * below; existing providers are never swapped.
     */
    internal fun updateBloomFilterHelpers() {
        if (bloomFilterProvider == null) {
            try {
                // -- Bloom filters & Deal ids --
                val filtersNetworkProvider = context?.let { newContext ->
                    val client = RetrofitClient("https://filters.example/bloom-filters-mobile/")
                    val downloadManager =
                        newContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
                    val resolver = newContext.contentResolver
                    val bloomFilterPath =
                        File(newContext.filesDir?.absolutePath + "/bloom_filters/")
                    BloomFilterNetworkProvider(
                        configurationProvider,
                        lrConfiguration,
                        client,
                        downloadManager,
                        resolver,
                        bloomFilterPath
                    )
                }

                // Only an explicit false approval picks the test provider; a missing configuration
                // gives the regular one.
                bloomFilterProvider = if (configurationProvider?.configuration?.isPlacementApproved == false) {
                    TestModeBloomFilterProvider(
                        filtersNetworkProvider,
                        BloomFilterCache(databaseManager),
                        configurationStorage
                    )
                } else {
                    BloomFilterProvider(
                        filtersNetworkProvider,
                        BloomFilterCache(databaseManager),
                        configurationStorage
                    ).apply {
                        // A missing API key still creates the regular provider; it only logs a
                        // warning.
                        if (!isApiKeyProvided()) {
                            logW(
                                LRAtsManagerHelper,
                                "Api key is missing, deal services will not be available."
                            )
                        }
                    }
                }
            } catch (exception: NullPointerException) {
                exception.localizedMessage?.let {
                    dispatchError(LRError(it))
                }
            }
        }

        // Test provider is used while the placement is not approved
        if (dealIDProvider == null) {
            // Picked by the same explicit-false approval rule as the bloom filter provider.
            dealIDProvider = if (configurationProvider?.configuration?.isPlacementApproved == false) {
                TestModeDealIDProvider(databaseManager)
            } else {
                DealIDProvider(databaseManager)
            }
        }
    }

    fun initialize(
        lrConfiguration: LRAtsConfiguration,
        lrCompletionHandlerCallback: LRCompletionHandlerCallback
    ) {
        // The callback is answered synchronously in every branch except two: LOADING with the same
        // configuration and NOT_INITIALIZED or ERROR. Both of those hold it until
        // dispatchSdkResult.
        when (sdkStatus) {
            SdkStatus.LOADING -> {
                // A caller with the same configuration joins the load in progress and is answered
                // by dispatchSdkResult.
                if (lrConfiguration == this.lrConfiguration) {
                    logW(this, "SDK is already loading...")
                    initRequestsOnHold.add(lrCompletionHandlerCallback)
                } else {
                    logE(
                        this,
                        "Initialization is not possible because SDK is already loading with a different configuration."
                    )
                    lrCompletionHandlerCallback.invoke(
                        false,
                        LRError("Initialization is not possible because SDK is already loading with a different configuration.")
                    )
                }
            }

            SdkStatus.READY -> {
                // Same configuration: immediate success. A different configuration is reported
                // both to the events listener and to this callback.
                if (lrConfiguration == this.lrConfiguration) {
                    logI(this, "SDK is already initialized.")
                    lrCompletionHandlerCallback.invoke(true, null)
                } else {
                    dispatchError(
                        LRError(
                            "Initialization is not possible because SDK is already initialized with a different configuration. " +
                                    "Please reset SDK and initialize it again."
                        )
                    )
                    lrCompletionHandlerCallback.invoke(
                        false,
                        LRError(
                            "Initialization is not possible because SDK is already initialized with a different configuration. " +
                                    "Please reset SDK and initialize it again."
                        )
                    )
                }
            }

            // Refuses without changing status and cancels any tracked jobs still running.
            SdkStatus.DISABLED -> {
                lrCompletionHandlerCallback.invoke(
                    false,
                    LRError("Initialization is not possible, because SDK is disabled.")
                )
                logE(this, "Initialization is not possible, because SDK is disabled.")
                cancelCoroutines()
            }

            SdkStatus.NOT_INITIALIZED, SdkStatus.ERROR -> {
                // The status switches to LOADING synchronously before the coroutine launches, so a
                // second call made right away takes the LOADING branch instead of starting another
                // load.
                sdkStatus = SdkStatus.LOADING
                initRequestsOnHold.add(lrCompletionHandlerCallback)
                // The configuration is stored before the coroutine starts, so that a second call
                // made right away finds it, and before the helpers are built, because
                // setupLoggingToFile and the later update helpers read this field rather than the
                // parameter.
                this.lrConfiguration = lrConfiguration
                // Scope job used as this should not be cancelled in any case
                CoroutineScope(Dispatchers.IO).launch {
                    // Waiting for the reset job to finish first and then continuing with the initialization.
                    resetSdkJob?.join()
                    // initializeHelpers must run before the following steps: the preference
                    // listener's consent checks use the consentHandler and storage it creates, and
                    // loadSdk uses the providers. loadSdk and addLifecycleListener launch their
                    // own coroutines, so this one returns soon after.
                    initializeHelpers(lrConfiguration)

                    SelmeMexLoggingHandler.setup()
                    setupLoggingToFile()
                    addSharedPreferencesListener()
                    deleteAllIdentifiers()

                    // Now we start loading SDK
                    loadSdk()

                    // Adding LifecycleObserver to listen for application background and foreground states
                    addLifecycleListener()
                }
            }
        }
    }

    /**
     * Launches a coroutine to perform bloom filter synchronization.
     * If the conditions are right, it starts the synchronization task.
     * If not, it returns an error to the callback through the `onSyncFiltersError` method.
     */
    fun syncFilters(callback: LRBloomFilterSyncCallback?) {
        // Refused callers are answered only through onSyncFiltersError and are never added to the
        // hold list.
        if (sdkStatus != SdkStatus.READY) {
            onSyncFiltersError("Unable to sync bloom filters. SDK is not initialized.", callback)
            return
        }

        if (!isApiKeyProvided() && !isTestModeActive()) {
            onSyncFiltersError("Unable to sync bloom filters. Api key is missing.", callback)
            return
        }

        // A non-empty list means an earlier sync has not been answered yet. For example, a second
        // call during a running sync adds its callback and returns, and dispatchSyncFiltersResult
        // later answers both callers.
        if (syncFiltersRequestsOnHold.size >= 1) {
            syncFiltersRequestsOnHold.add(callback)
            logW(
                LRAtsManagerHelper,
                "Unable to sync bloom filters, because syncing is still in progress."
            )
            return
        }

        // The first caller is stored in the list and also passed to syncFiltersTask.
        syncFiltersRequestsOnHold.add(callback)
        syncFiltersJob = CoroutineScope(Dispatchers.Main).launch {
            syncFiltersTask(callback)
        }
    }

    /**
     * Replaces any earlier listener; only one is notified at a time.
     */
    fun setAtsManagerCallback(eventsCallback: LRAtsManagerCallback) {
        sdkEventsCallback = eventsCallback
    }

    fun removeAtsManagerCallback() {
        sdkEventsCallback = null
    }

    /**
     * Launches a coroutine to fetch the envelope.
     * If the conditions are right, it starts the fetching task.
     * If not, it returns an error to the callback through the `dispatchGetEnvelopeResult` method.
     */
    fun getEnvelope(id: LRIdentifierData, callback: LREnvelopeCallback) {
        // The callback is registered before the status and validity checks, so each error path
        // below goes through dispatchGetEnvelopeResult. That answers every callback waiting on
        // this identifier and clears the entry.
        if (isEnvelopeAlreadyRequestedForIdentifier(id, callback)) {
            return
        }

        if (sdkStatus != SdkStatus.READY) {
            logE(this, "Unable to get the envelope for identifier. SDK is not initialized.")
            dispatchGetEnvelopeResult(
                null,
                LRError("Unable to get the envelope for identifier. SDK is not initialized."),
                id
            )
            return
        }

        // checking for valid identifier data
        val isValid = id.isValid()
        if (!isValid.isValid) {
            logE(this, isValid.error?.message)
            dispatchGetEnvelopeResult(null, isValid.error, id)
            return
        }

        // The job is kept in checkConsentJob, which cancelCoroutines also cancels.
        checkConsentJob = CoroutineScope(Dispatchers.Main).launch {
            getEnvelopeTask(id)
        }
    }

    /**
     * No hold-list entry is made here: every accepted call launches its own coroutine and hands
     * its callback straight to getDealIDsTask.
     */
    fun getDealIDs(id: LRDealIdentifier, callback: LRDealIDCallback) {
        if (sdkStatus != SdkStatus.READY) {
            onGetDealIdsError(
                "Error generating list of Deal IDs because SDK is not ready." +
                        " SDK status: $sdkStatus", callback
            )
            return
        }

        // Without an API key but with test mode active, identifier validation is skipped. Example:
        // empty key and unapproved placement go straight to the launch.
        if (!isApiKeyProvided()) {
            if (!isTestModeActive()) {
                onGetDealIdsError(
                    "Error generating list of Deal IDs, because api key is not provided during initialization of the SDK.",
                    callback
                )
                return
            }
        } else if (!id.isValid().isValid) {
            id.isValid().error?.message?.let { errorMessage ->
                onGetDealIdsError(errorMessage, callback)
            }
            return
        }

        getDealIDsJob = CoroutineScope(Dispatchers.Main).launch {
            getDealIDsTask(id, callback)
        }
    }

    /**
     * Runs resetSdkTask on IO in its own scope. The job is kept only so initialize and
     * resetAndInitialize can join it; cancelCoroutines leaves it running.
     */
    fun resetSdk() {
        // Scope job used as this should not be cancelled in any case
        resetSdkJob = CoroutineScope(Dispatchers.IO).launch {
            resetSdkTask()
        }
    }

    /**
     * Logs and returns a fixed version string; nothing is read from the build.
     */
    fun getSdkVersion(): String {
        logD(this, "SDK version: 2.4.0")
        return "2.4.0"
    }
}
