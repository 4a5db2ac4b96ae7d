package com.selmemex.ats

import android.content.Context
import com.selmemex.ats.callbacks.LRAtsManagerCallback
import com.selmemex.ats.callbacks.LRBloomFilterSyncCallback
import com.selmemex.ats.callbacks.LRCompletionHandlerCallback
import com.selmemex.ats.callbacks.LRDealIDCallback
import com.selmemex.ats.callbacks.LREnvelopeCallback
import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LRDealIdentifier
import com.selmemex.ats.model.LRIdentifierData
import com.selmemex.ats.model.SdkStatus

/**
 * The SDK's public entry: an app gets identity envelopes and deal IDs through it.
 */
object LRAtsManager {

    /**
     * Current state of the SDK.
     */
    val sdkStatus: SdkStatus
        get() = LRAtsManagerHelper.sdkStatus

    /**
     * True disables the SDK and cancels its work; false lets it be initialized again.
     */
    var isDisabled: Boolean
        get() = LRAtsManagerHelper.isDisabled
        set(value) {
            LRAtsManagerHelper.isDisabled = value
        }

    /**
     * The user's consent for when no legislation applies.
     */
    var hasConsentForNoLegislation: Boolean
        get() = LRAtsManagerHelper.hasConsentForNoLegislation
        set(value) {
            LRAtsManagerHelper.hasConsentForNoLegislation = value
        }

    /**
     * Initializes the SDK with the app's context and the placement's configuration.
     */
    fun initialize(
        context: Context,
        lrAtsConfiguration: LRAtsConfiguration,
        lrCompletionHandlerCallback: LRCompletionHandlerCallback
    ) {
        LRAtsManagerHelper.context = context.applicationContext
        LRAtsManagerHelper.initialize(lrAtsConfiguration, lrCompletionHandlerCallback)
    }

    fun getEnvelope(id: LRIdentifierData, callback: LREnvelopeCallback) =
        LRAtsManagerHelper.getEnvelope(id, callback)

    fun getDealIDs(id: LRDealIdentifier, callback: LRDealIDCallback) =
        LRAtsManagerHelper.getDealIDs(id, callback)

    fun syncFilters(callback: LRBloomFilterSyncCallback?) = LRAtsManagerHelper.syncFilters(callback)

    fun setAtsManagerCallback(eventsCallback: LRAtsManagerCallback) =
        LRAtsManagerHelper.setAtsManagerCallback(eventsCallback)

    fun removeAtsManagerCallback() = LRAtsManagerHelper.removeAtsManagerCallback()

    fun resetSdk() = LRAtsManagerHelper.resetSdk()

    fun getSdkVersion(): String = LRAtsManagerHelper.getSdkVersion()
}
