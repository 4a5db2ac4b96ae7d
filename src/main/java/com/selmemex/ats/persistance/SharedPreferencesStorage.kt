/*
 * Reads consent and privacy values that other components write into the app's default
 * SharedPreferences, and keeps this SDK's own timestamps in a second, optional SharedPreferences
 * store. Every read goes through the private getString and getInt helpers. Every write or removal
 * goes to sdkSharedPreferences, so nothing in this class writes to the default store. The
 * per-section getters (getUSCaData and its siblings) each read a fixed list of keys, turn
 * underscore-joined strings into integer lists, and pass the results positionally into a model
 * object. No call order is required: each getter reflects whatever the stores hold at the moment
 * it runs.
 */
package com.selmemex.ats.persistance

import android.content.SharedPreferences
import com.selmemex.ats.model.UsCaData
import com.selmemex.ats.model.UsCaData.IabKeys.*
import com.selmemex.ats.model.UsCoData
import com.selmemex.ats.model.UsCoData.IabKeys.*
import com.selmemex.ats.model.UsCtData
import com.selmemex.ats.model.UsCtData.IabKeys.*
import com.selmemex.ats.model.UsNationalData
import com.selmemex.ats.model.UsNationalData.IabKeys.*
import com.selmemex.ats.model.UsUtData
import com.selmemex.ats.model.UsUtData.IabKeys.*
import com.selmemex.ats.model.UsVaData
import com.selmemex.ats.model.UsVaData.IabKeys.*
import com.selmemex.ats.util.Constants

/**
 * Open, so subclasses can extend it. Holds two stores: defaultSharedPreferences, read for consent
 * keys and by contains, and sdkSharedPreferences, which may be null. When sdkSharedPreferences is
 * null, saves and deleteKey do nothing and the SDK-store getters return null.
 */
open class SharedPreferencesStorage(
    private val defaultSharedPreferences: SharedPreferences,
    private val sdkSharedPreferences: SharedPreferences?
) {

    /**
     * Writes through the editor with apply(), which updates the in-memory map at once and persists
     * in the background. A following getString therefore sees the value, but a process death right
     * after may lose it. A null store turns the whole chain into a no-op through the safe calls.
     */
    private fun putString(sharedPreferences: SharedPreferences?, key: String, value: String) {
        sharedPreferences?.edit()?.putString(key, value)?.apply()
    }

    /**
     * Returns null both when the store is null and when the key is absent. If the key holds a
     * non-String value, SharedPreferences throws ClassCastException.
     */
    private fun getString(sharedPreferences: SharedPreferences?, key: String): String? =
        sharedPreferences?.getString(key, null)

    /*
     * Returns the value of the SharedPreferences key as an Int
     */
    private fun getInt(sharedPreferences: SharedPreferences?, key: String): Int? =
        sharedPreferences?.getInt(key, -1)

    /**
     * Reads IAB_CCPA_KEY from the default store and returns it unparsed, or null when nothing was
     * written there.
     */
    fun getIabCCPA() = getString(defaultSharedPreferences, Constants.IABKeys.IAB_CCPA_KEY.value)

    /**
     * Stores the string as given, with no parsing or validation; getConfigurationDateModified
     * hands back the same text.
     */
    fun saveConfigurationDateModified(date: String) {
        putString(sdkSharedPreferences, Constants.ATSKeys.CONFIG_LAST_MODIFIED_KEY.value, date)
    }

    /**
     * Null if the value was never saved, if the SDK store is null, or after deleteKey removed
     * CONFIG_LAST_MODIFIED_KEY.
     */
    fun getConfigurationDateModified(): String? =
        getString(sdkSharedPreferences, Constants.ATSKeys.CONFIG_LAST_MODIFIED_KEY.value)

    /**
     * Uses the same unparsed string storage in the SDK store as saveConfigurationDateModified,
     * under APP_ID_DATE_CHECKED_KEY.
     */
    fun saveLastAppIdTime(appIdTime: String) {
        putString(sdkSharedPreferences, Constants.ATSKeys.APP_ID_DATE_CHECKED_KEY.value, appIdTime)
    }

    /**
     * Returns whatever saveLastAppIdTime last wrote, or null when nothing was saved or the SDK
     * store is null.
     */
    fun getLastAppIdTime(): String? = getString(sdkSharedPreferences, Constants.ATSKeys.APP_ID_DATE_CHECKED_KEY.value)

    /**
     * Returns the raw value from the default store without parsing; the caller decides how to read
     * its characters.
     */
    fun getVendorConsents(): String? =
        getString(defaultSharedPreferences, Constants.IABKeys.IABTCF_VENDOR_CONSENTS_KEY.value)

    /**
     * Like getVendorConsents, returns the string exactly as stored, or null.
     */
    fun getPurposeConsents(): String? =
        getString(defaultSharedPreferences, Constants.IABKeys.IABTCF_PURPOSE_CONSENTS_KEY.value)

    /**
     * Checks the default store, not the SDK store, so it cannot confirm a removal made by
     * deleteKey, which acts on the SDK store.
     */
    fun contains(key: String) = defaultSharedPreferences.contains(key)

    /**
     * Returns the raw string from the default store, or null when absent.
     */
    fun getTCString(): String? =
        getString(defaultSharedPreferences, Constants.IABKeys.IABTCF_TC_STRING_KEY.value)

    /**
     * Returns the raw string from the default store, or null when absent; the per-section getters
     * below read their values from separate keys rather than from this string.
     */
    fun getIabGPPString(): String? =
        getString(defaultSharedPreferences, Constants.IABKeys.IABGPP_STRING_KEY.value)

    /**
     * Removes the key from sdkSharedPreferences only; keys in the default store stay as they are.
     * Uses apply(), so the removal is visible in memory at once and written to disk later.
     */
    fun deleteKey(key: String) {
        sdkSharedPreferences?.edit()?.remove(key)?.apply()
    }

    /**
     * Builds UsCaData from twelve keys in the default store. Integer fields come from getInt,
     * which passes -1 as the default, so a missing key yields -1 rather than null. Because
     * defaultSharedPreferences is non-null, these Int? values are never null here.
     */
    fun getUSCaData(): UsCaData {
        // A stored value of a non-Int type makes SharedPreferences.getInt throw
        // ClassCastException, which propagates out of this getter.
        val version = getInt(defaultSharedPreferences, IABGPP_USCA_VERSION_KEY.keyName)
        val saleOptOutNotice = getInt(defaultSharedPreferences, IABGPP_USCA_SALE_OPT_OUT_NOTICE_KEY.keyName)
        val sharingOptOutNotice = getInt(defaultSharedPreferences, IABGPP_USCA_SHARING_OPT_OUT_NOTICE_KEY.keyName)
        val sensitiveDataLimitedUseNotice = getInt(
            defaultSharedPreferences,
            IABGPP_USCA_SENSITIVE_DATA_LIMITED_USE_NOTICE_KEY.keyName
        )
        val saleOptOut = getInt(defaultSharedPreferences, IABGPP_USCA_SALE_OPT_OUT_KEY.keyName)
        val sharingOptOut = getInt(defaultSharedPreferences, IABGPP_USCA_SHARING_OPT_OUT_KEY.keyName)
        // The stored value is an underscore-joined list of integers; for example "0_1_2" becomes
        // [0, 1, 2]. A missing key gives null. A piece that is not an integer makes toInt throw
        // NumberFormatException out of getUSCaData.
        val sensitiveDataProcessing = getString(
            defaultSharedPreferences,
            IABGPP_USCA_SENSITIVE_DATA_PROCESSING_KEY.keyName
        )?.split("_")?.map { it.toInt() }
        // Parsed as an underscore-joined list, so "1_2" becomes [1, 2]. getUSCoData, getUSUtData
        // and getUSVaData instead read this field as a single Int.
        val knownChildSensitiveDataConsents = getString(
            defaultSharedPreferences,
            IABGPP_USCA_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY.keyName
        )?.split("_")?.map { it.toInt() }
        // A single integer, or -1 when the key is absent.
        val personalDataConsents = getInt(defaultSharedPreferences, IABGPP_USCA_PERSONAL_DATA_CONSENTS_KEY.keyName)
        val mspaCoveredTransaction = getInt(
            defaultSharedPreferences,
            IABGPP_USCA_MSPA_COVERED_TRANSACTION_KEY.keyName
        )
        val mspaOptOutOptionMode = getInt(
            defaultSharedPreferences,
            IABGPP_USCA_MSPA_OPT_OUT_OPTION_MODE_KEY.keyName
        )
        val mspaServiceProviderMode = getInt(
            defaultSharedPreferences,
            IABGPP_USCA_MSPA_SERVICE_PROVIDER_MODE_KEY.keyName
        )
        // Arguments are positional, so their order must match the UsCaData constructor. Swapping
        // two Int? values would still compile, so a reordering error would not be caught at build
        // time.
        return UsCaData(
            version,
            saleOptOutNotice,
            sharingOptOutNotice,
            sensitiveDataLimitedUseNotice,
            saleOptOut,
            sharingOptOut,
            sensitiveDataProcessing,
            knownChildSensitiveDataConsents,
            personalDataConsents,
            mspaCoveredTransaction,
            mspaOptOutOptionMode,
            mspaServiceProviderMode
        )
    }

    /**
     * Builds UsCoData from eleven default-store keys, with the same -1 default for missing
     * integers. Only sensitiveDataProcessing is parsed as an underscore list.
     */
    fun getUSCoData(): UsCoData {
        val version = getInt(defaultSharedPreferences, IABGPP_USCO_VERSION_KEY.keyName)
        val sharingNotice = getInt(defaultSharedPreferences, IABGPP_USCO_SHARING_NOTICE_KEY.keyName)
        val saleOptOutNotice = getInt(defaultSharedPreferences, IABGPP_USCO_SALE_OPT_OUT_NOTICE_KEY.keyName)
        val targetedAdvertisingOptOutNotice = getInt(
            defaultSharedPreferences,
            IABGPP_USCO_TARGETED_ADVERTISING_OPT_OUT_NOTICE_KEY.keyName
        )
        val saleOptOut = getInt(defaultSharedPreferences, IABGPP_USCO_SALE_OPT_OUT_KEY.keyName)
        val targetedAdvertisingOptOut = getInt(
            defaultSharedPreferences,
            IABGPP_USCO_TARGETED_ADVERTISING_OPT_OUT_KEY.keyName
        )
        val sensitiveDataProcessing = getString(
            defaultSharedPreferences,
            IABGPP_USCO_SENSITIVE_DATA_PROCESSING_KEY.keyName
        )?.split("_")?.map { it.toInt() }
        // Read as one Int (-1 if absent) rather than as an underscore list. A String stored under
        // this key would make getInt throw ClassCastException.
        val knownChildSensitiveDataConsents = getInt(
            defaultSharedPreferences,
            IABGPP_USCO_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY.keyName
        )
        val mspaCoveredTransaction = getInt(
            defaultSharedPreferences,
            IABGPP_USCO_MSPA_COVERED_TRANSACTION_KEY.keyName
        )
        val mspaOptOutOptionMode = getInt(
            defaultSharedPreferences,
            IABGPP_USCO_MSPA_OPT_OUT_OPTION_MODE_KEY.keyName
        )
        val mspaServiceProviderMode = getInt(
            defaultSharedPreferences,
            IABGPP_USCO_MSPA_SERVICE_PROVIDER_MODE_KEY.keyName
        )
        // Positional arguments; the order must match the UsCoData constructor.
        return UsCoData(
            version,
            sharingNotice,
            saleOptOutNotice,
            targetedAdvertisingOptOutNotice,
            saleOptOut,
            targetedAdvertisingOptOut,
            sensitiveDataProcessing,
            knownChildSensitiveDataConsents,
            mspaCoveredTransaction,
            mspaOptOutOptionMode,
            mspaServiceProviderMode
        )
    }

    /**
     * Builds UsCtData from eleven fields, in the same shape as getUSCoData but from the USCT keys.
     * The one difference is that knownChildSensitiveDataConsents is read as a list here.
     */
    fun getUSCtData(): UsCtData {
        val version = getInt(defaultSharedPreferences, IABGPP_USCT_VERSION_KEY.keyName)
        val sharingNotice = getInt(defaultSharedPreferences, IABGPP_USCT_SHARING_NOTICE_KEY.keyName)
        val saleOptOutNotice = getInt(defaultSharedPreferences, IABGPP_USCT_SALE_OPT_OUT_NOTICE_KEY.keyName)
        val targetedAdvertisingOptOutNotice = getInt(
            defaultSharedPreferences,
            IABGPP_USCT_TARGETED_ADVERTISING_OPT_OUT_NOTICE_KEY.keyName
        )
        val saleOptOut = getInt(defaultSharedPreferences, IABGPP_USCT_SALE_OPT_OUT_KEY.keyName)
        val targetedAdvertisingOptOut = getInt(
            defaultSharedPreferences,
            IABGPP_USCT_TARGETED_ADVERTISING_OPT_OUT_KEY.keyName
        )
        val sensitiveDataProcessing = getString(
            defaultSharedPreferences,
            IABGPP_USCT_SENSITIVE_DATA_PROCESSING_KEY.keyName
        )?.split("_")?.map { it.toInt() }
        // Parsed as an underscore list, so "0_2" gives [0, 2], matching getUSCaData and
        // getUSNationalData rather than getUSCoData.
        val knownChildSensitiveDataConsents = getString(
            defaultSharedPreferences,
            IABGPP_USCT_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY.keyName
        )?.split("_")?.map { it.toInt() }
        val mspaCoveredTransaction = getInt(
            defaultSharedPreferences,
            IABGPP_USCT_MSPA_COVERED_TRANSACTION_KEY.keyName
        )
        val mspaOptOutOptionMode = getInt(
            defaultSharedPreferences,
            IABGPP_USCT_MSPA_OPT_OUT_OPTION_MODE_KEY.keyName
        )
        val mspaServiceProviderMode = getInt(
            defaultSharedPreferences,
            IABGPP_USCT_MSPA_SERVICE_PROVIDER_MODE_KEY.keyName
        )
        return UsCtData(
            version,
            sharingNotice,
            saleOptOutNotice,
            targetedAdvertisingOptOutNotice,
            saleOptOut,
            targetedAdvertisingOptOut,
            sensitiveDataProcessing,
            knownChildSensitiveDataConsents,
            mspaCoveredTransaction,
            mspaOptOutOptionMode,
            mspaServiceProviderMode
        )
    }

    /**
     * Builds UsUtData from twelve fields. These are getUSCoData's eleven plus
     * sensitiveDataProcessingOptOutNotice, which comes fifth in the constructor call.
     */
    fun getUSUtData(): UsUtData {
        val version = getInt(defaultSharedPreferences, IABGPP_USUT_VERSION_KEY.keyName)
        val sharingNotice = getInt(defaultSharedPreferences, IABGPP_USUT_SHARING_NOTICE_KEY.keyName)
        val saleOptOutNotice = getInt(defaultSharedPreferences, IABGPP_USUT_SALE_OPT_OUT_NOTICE_KEY.keyName)
        val targetedAdvertisingOptOutNotice = getInt(
            defaultSharedPreferences,
            IABGPP_USUT_TARGETED_ADVERTISING_OPT_OUT_NOTICE_KEY.keyName
        )
        // A single integer, or -1 when absent, like the other notice values.
        val sensitiveDataProcessingOptOutNotice = getInt(
            defaultSharedPreferences,
            IABGPP_USUT_SENSITIVE_DATA_PROCESSING_OPT_OUT_NOTICE_KEY.keyName
        )
        val saleOptOut = getInt(defaultSharedPreferences, IABGPP_USUT_SALE_OPT_OUT_KEY.keyName)
        val targetedAdvertisingOptOut = getInt(
            defaultSharedPreferences,
            IABGPP_USUT_TARGETED_ADVERTISING_OPT_OUT_KEY.keyName
        )
        val sensitiveDataProcessing = getString(
            defaultSharedPreferences,
            IABGPP_USUT_SENSITIVE_DATA_PROCESSING_KEY.keyName
        )?.split("_")?.map { it.toInt() }
        // A single Int, not a list, as in getUSCoData and getUSVaData.
        val knownChildSensitiveDataConsents = getInt(
            defaultSharedPreferences,
            IABGPP_USUT_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY.keyName
        )
        val mspaCoveredTransaction = getInt(
            defaultSharedPreferences,
            IABGPP_USUT_MSPA_COVERED_TRANSACTION_KEY.keyName
        )
        val mspaOptOutOptionMode = getInt(
            defaultSharedPreferences,
            IABGPP_USUT_MSPA_OPT_OUT_OPTION_MODE_KEY.keyName
        )
        val mspaServiceProviderMode = getInt(
            defaultSharedPreferences,
            IABGPP_USUT_MSPA_SERVICE_PROVIDER_MODE_KEY.keyName
        )
        // Twelve positional arguments whose order must match the UsUtData constructor.
        return UsUtData(
            version,
            sharingNotice,
            saleOptOutNotice,
            targetedAdvertisingOptOutNotice,
            sensitiveDataProcessingOptOutNotice,
            saleOptOut,
            targetedAdvertisingOptOut,
            sensitiveDataProcessing,
            knownChildSensitiveDataConsents,
            mspaCoveredTransaction,
            mspaOptOutOptionMode,
            mspaServiceProviderMode
        )
    }

    /**
     * Builds UsVaData from the USVA keys, in the same eleven-field layout as getUSCoData:
     * sensitiveDataProcessing is a list and knownChildSensitiveDataConsents is a single Int.
     */
    fun getUSVaData(): UsVaData {
        val version = getInt(defaultSharedPreferences, IABGPP_USVA_VERSION_KEY.keyName)
        val sharingNotice = getInt(defaultSharedPreferences, IABGPP_USVA_SHARING_NOTICE_KEY.keyName)
        val saleOptOutNotice = getInt(defaultSharedPreferences, IABGPP_USVA_SALE_OPT_OUT_NOTICE_KEY.keyName)
        val targetedAdvertisingOptOutNotice = getInt(
            defaultSharedPreferences,
            IABGPP_USVA_TARGETED_ADVERTISING_OPT_OUT_NOTICE_KEY.keyName
        )
        val saleOptOut = getInt(defaultSharedPreferences, IABGPP_USVA_SALE_OPT_OUT_KEY.keyName)
        val targetedAdvertisingOptOut = getInt(
            defaultSharedPreferences,
            IABGPP_USVA_TARGETED_ADVERTISING_OPT_OUT_KEY.keyName
        )
        // For example "2_0" becomes [2, 0]; a non-integer piece throws NumberFormatException.
        val sensitiveDataProcessing = getString(
            defaultSharedPreferences,
            IABGPP_USVA_SENSITIVE_DATA_PROCESSING_KEY.keyName
        )?.split("_")?.map { it.toInt() }
        // A single Int, -1 when absent; a list-shaped String stored here would throw
        // ClassCastException.
        val knownChildSensitiveDataConsents = getInt(
            defaultSharedPreferences,
            IABGPP_USVA_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY.keyName
        )
        val mspaCoveredTransaction = getInt(
            defaultSharedPreferences,
            IABGPP_USVA_MSPA_COVERED_TRANSACTION_KEY.keyName
        )
        val mspaOptOutOptionMode = getInt(
            defaultSharedPreferences,
            IABGPP_USVA_MSPA_OPT_OUT_OPTION_MODE_KEY.keyName
        )
        val mspaServiceProviderMode = getInt(
            defaultSharedPreferences,
            IABGPP_USVA_MSPA_SERVICE_PROVIDER_MODE_KEY.keyName
        )
        return UsVaData(
            version,
            sharingNotice,
            saleOptOutNotice,
            targetedAdvertisingOptOutNotice,
            saleOptOut,
            targetedAdvertisingOptOut,
            sensitiveDataProcessing,
            knownChildSensitiveDataConsents,
            mspaCoveredTransaction,
            mspaOptOutOptionMode,
            mspaServiceProviderMode
        )
    }

    /**
     * Builds UsNationalData, the largest model, from sixteen default-store keys. It combines the
     * notice and opt-out fields of the other sections with personalDataConsents and two
     * list-valued fields.
     */
    fun getUSNationalData(): UsNationalData {
        val version = getInt(defaultSharedPreferences, IABGPP_USNAT_VERSION_KEY.keyName)
        val sharingNotice = getInt(defaultSharedPreferences, IABGPP_USNAT_SHARING_NOTICE_KEY.keyName)
        val saleOptOutNotice = getInt(defaultSharedPreferences, IABGPP_USNAT_SALE_OPT_OUT_NOTICE_KEY.keyName)
        val sharingOptOutNotice = getInt(defaultSharedPreferences, IABGPP_USNAT_SHARING_OPT_OUT_NOTICE_KEY.keyName)
        val targetedAdvertisingOptOutNotice = getInt(
            defaultSharedPreferences,
            IABGPP_USNAT_TARGETED_ADVERTISING_OPT_OUT_NOTICE_KEY.keyName
        )
        val sensitiveDataProcessingOptOutNotice = getInt(
            defaultSharedPreferences,
            IABGPP_USNAT_SENSITIVE_DATA_PROCESSING_OPT_OUT_NOTICE_KEY.keyName
        )
        // Read like the other notice values: -1 when absent, ClassCastException if the stored type
        // is not Int.
        val sensitiveDataLimitUseNotice = getInt(
            defaultSharedPreferences,
            IABGPP_USNAT_SENSITIVE_DATA_LIMIT_USE_NOTICE.keyName
        )
        val saleOptOut = getInt(defaultSharedPreferences, IABGPP_USNAT_SALE_OPT_OUT_KEY.keyName)
        val sharingOptOut = getInt(defaultSharedPreferences, IABGPP_USNAT_SHARING_OPT_OUT_KEY.keyName)
        val targetedAdvertisingOptOut = getInt(
            defaultSharedPreferences,
            IABGPP_USNAT_TARGETED_ADVERTISING_OPT_OUT_KEY.keyName
        )
        val sensitiveDataProcessing = getString(
            defaultSharedPreferences,
            IABGPP_USNAT_SENSITIVE_DATA_PROCESSING_KEY.keyName
        )?.split("_")?.map { it.toInt() }
        // An underscore-joined list, for example "0_0_1" becomes [0, 0, 1]; null when the key is
        // missing.
        val knownChildSensitiveDataConsents = getString(
            defaultSharedPreferences,
            IABGPP_USNAT_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY.keyName
        )?.split("_")?.map { it.toInt() }
        // A single integer, -1 when absent, as in getUSCaData.
        val personalDataConsents = getInt(defaultSharedPreferences, IABGPP_USNAT_PERSONAL_DATA_CONSENTS_KEY.keyName)
        val mspaCoveredTransaction = getInt(
            defaultSharedPreferences,
            IABGPP_USNAT_MSPA_COVERED_TRANSACTION_KEY.keyName
        )
        val mspaOptOutOptionMode = getInt(
            defaultSharedPreferences,
            IABGPP_USNAT_MSPA_OPT_OUT_OPTION_MODE_KEY.keyName
        )
        val mspaServiceProviderMode = getInt(
            defaultSharedPreferences,
            IABGPP_USNAT_MSPA_SERVICE_PROVIDER_MODE_KEY.keyName
        )
        // Sixteen positional arguments whose order must match the UsNationalData constructor; many
        // are Int?, so a swap would compile silently.
        return UsNationalData(
            version,
            sharingNotice,
            saleOptOutNotice,
            sharingOptOutNotice,
            targetedAdvertisingOptOutNotice,
            sensitiveDataProcessingOptOutNotice,
            sensitiveDataLimitUseNotice,
            saleOptOut,
            sharingOptOut,
            targetedAdvertisingOptOut,
            sensitiveDataProcessing,
            knownChildSensitiveDataConsents,
            personalDataConsents,
            mspaCoveredTransaction,
            mspaOptOutOptionMode,
            mspaServiceProviderMode
        )
    }
}
