/*
 * Decides whether the user has granted consent under three schemes: a vendor and purpose
 * bit-string pair, a four-character US privacy string, and per-state GPP sections read from
 * storage. The constructor strings form a baseline. Each did...Change method compares that
 * baseline with a new value and then overwrites it, whether or not it reports a change.
 */
package com.selmemex.ats.util

import com.selmemex.ats.model.Geolocation
import com.selmemex.ats.model.GppSupportedState
import com.selmemex.ats.model.UsCaData
import com.selmemex.ats.model.UsCoData
import com.selmemex.ats.model.UsCtData
import com.selmemex.ats.model.UsNationalData
import com.selmemex.ats.model.UsUtData
import com.selmemex.ats.model.UsVaData
import com.selmemex.ats.persistance.SharedPreferencesStorage

internal class ConsentHandler (
    private var ccpaString: String?,
    private var purposeConsentString: String?,
    private var vendorConsentString: String?,
    private var gppString: String?,
    private var sharedPreferencesStorage: SharedPreferencesStorage?
) {

    /**
     * True only when every key is stored. With no storage, or with an empty list, it is always
     * true.
     */
    private fun isConsentValid(sectionKeys: List<String>): Boolean = sectionKeys.all { sectionKey -> sharedPreferencesStorage?.contains(sectionKey) ?: true }

    fun hasConsent(vendorConsent: String?, purposeConsent: String?): Boolean {
        // Check if any IABTCF string is missing/null
        if (vendorConsent.isNullOrEmpty() || purposeConsent.isNullOrEmpty()) {
            logW("Consent fast check string, requested by IAB standard is missing, consent is not present.")
            return false
        }

        // Index 96 of the vendor string must be '1'. getOrNull makes a string of 96 characters or
        // fewer fail here instead of throwing.
        if (vendorConsent.getOrNull(96) == '1') {
            // Keeps the first ten purpose characters, or null if fewer exist. "1111111111" passes
            // the check below and "1111111110" does not.
            val purposesConsent = purposeConsent.take(10).takeIf { it.length == 10 }
            if (purposesConsent?.all { it == '1' } == true) {
                return true
            }
            // purpose consent string doesn't contain required number of purposes
        }

        logW("Consent is not given by user.")
        return false
    }


    fun hasConsent(ccpaString: String?): Boolean {
        logD("Checking USP1 consent...")
        if (ccpaString.isNullOrEmpty() || ccpaString.length != 4) {
            logW("CCPA string in SharedPrefs is not 4 characters long, it is invalid.")
            return false
        }

        // The first character must be a digit, and the other three are kept only if they are in
        // validCharacters, whose size is three. "1YNN" keeps 3 and passes, while "1YXN" keeps 2
        // and fails.
        if (!ccpaString[0].isDigit() || ccpaString.substring(1).filter { it in Constants.validCharacters }.length != Constants.validCharacters.size) {
            logW("CCPA string contains invalid characters. Only valid characters are '${Constants.validCharacters[0]}', '${Constants.validCharacters[1]}' and '${Constants.validCharacters[2]}'. Passed string: $ccpaString")
            return false
        }

        // Consent holds only when the third character is 'N', so "1YNN" gives true and "1YYN"
        // gives false.
        return ccpaString[2] == 'N'
    }

    fun hasGppConsent(geolocation: Geolocation?): Boolean? {
        val region = geolocation?.region

        // Branches run top to bottom. A state branch wins only when the region matches and all
        // that state's keys are stored, and .also logs only for a true condition.
        return when {
            (region == GppSupportedState.CALIFORNIA.isoCode && isConsentValid(UsCaData.IabKeys.values().map { it.keyName })).also { if (it) logD("Checking Gpp California...") } -> sharedPreferencesStorage?.getUSCaData()?.hasConsent()
            (region == GppSupportedState.VIRGINIA.isoCode && isConsentValid(UsVaData.IabKeys.values().map { it.keyName })).also { if (it) logD("Checking Gpp Virginia...") } -> sharedPreferencesStorage?.getUSVaData()?.hasConsent()
            (region == GppSupportedState.COLORADO.isoCode && isConsentValid(UsCoData.IabKeys.values().map { it.keyName })).also { if (it) logD("Checking Gpp Colorado...") } -> sharedPreferencesStorage?.getUSCoData()?.hasConsent()
            (region == GppSupportedState.UTAH.isoCode && isConsentValid(UsUtData.IabKeys.values().map { it.keyName })).also { if (it) logD("Checking Gpp Utah...") } -> sharedPreferencesStorage?.getUSUtData()?.hasConsent()
            (region == GppSupportedState.CONNECTICUT.isoCode && isConsentValid(UsCtData.IabKeys.values().map { it.keyName })).also { if (it) logD("Checking Gpp Connecticut...") } -> sharedPreferencesStorage?.getUSCtData()?.hasConsent()
            // Reached for any other region, for a null geolocation, or for a state with incomplete
            // keys. The result is null if the national keys are missing too.
            isConsentValid(UsNationalData.IabKeys.values().map { it.keyName }).also { if (it) logD("Checking Gpp US National...") } -> sharedPreferencesStorage?.getUSNationalData()?.hasConsent()
            else -> null.also { logD("No Gpp consent fields found.") }
        }
    }

    /**
     * Compares consent outcomes, not raw strings, so going from "1YNN" to "1NNN" reports no
     * change, yet the baseline is still replaced.
     */
    fun didCCPAConsentChange(newCCPAString: String?) =
        (hasConsent(ccpaString) != hasConsent(newCCPAString)).also { ccpaString = newCCPAString }

    fun didGDPRConsentChange(newVendorString: String?, newPurposeString: String?): Boolean =
        (hasConsent(vendorConsentString, purposeConsentString) != hasConsent(newVendorString, newPurposeString)).also {
            vendorConsentString = newVendorString
            purposeConsentString = newPurposeString
        }

    /**
     * contentEquals runs before the assignment and counts two nulls as equal. Its result is then
     * negated, so true means the content differs.
     */
    fun didGPPConsentChange(newGPPString: String?) = !gppString.contentEquals(newGPPString).also { gppString = newGPPString }
}
