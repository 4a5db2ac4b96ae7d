/*
 * Records which consent applies under a legal rule: a numeric consent type, the stored consent
 * string, a GPP US section id and the GPP string. These fields are readable but are set only by
 * checkConsentType and checkConsentString. GPP updates only usStateId and gppString and leaves the
 * other two as they were. NONE clears only consentType or consentValue.
 */
package com.selmemex.ats.util

import com.selmemex.ats.model.Geolocation
import com.selmemex.ats.model.GppSection
import com.selmemex.ats.model.GppSupportedState
import com.selmemex.ats.model.LegalRule
import com.selmemex.ats.model.UsCaData
import com.selmemex.ats.model.UsCoData
import com.selmemex.ats.model.UsCtData
import com.selmemex.ats.model.UsNationalData
import com.selmemex.ats.model.UsUtData
import com.selmemex.ats.model.UsVaData
import com.selmemex.ats.persistance.SharedPreferencesStorage

internal class ConsentTypeProvider(private var sharedPreferencesStorage: SharedPreferencesStorage?,
                                   consentType: Int? = null,
                                   consentValue: String? = null,
                                   usStateId: Int? = null,
                                   gppString: String? = null) {

    var consentType: Int? = consentType
        private set
    var consentValue: String? = consentValue
        private set
    var usStateId: Int? = usStateId
        private set
    var gppString: String? = gppString
        private set

    /**
     * Uses the same branch order and key checks as ConsentHandler.hasGppConsent but returns the
     * matching GppSection id. Any other region falls to the national section, and the result is
     * null when its keys are missing.
     */
    private fun getUsStateId(geolocation: Geolocation?): Int? {
        val region = geolocation?.region

        return when {
            (region == GppSupportedState.CALIFORNIA.isoCode && isConsentValid(UsCaData.IabKeys.values().map { it.keyName })) -> GppSection.US_CA.id
            (region == GppSupportedState.VIRGINIA.isoCode && isConsentValid(UsVaData.IabKeys.values().map { it.keyName })) -> GppSection.US_VA.id
            (region == GppSupportedState.COLORADO.isoCode && isConsentValid(UsCoData.IabKeys.values().map { it.keyName })) -> GppSection.US_CO.id
            (region == GppSupportedState.UTAH.isoCode && isConsentValid(UsUtData.IabKeys.values().map { it.keyName })) -> GppSection.US_UT.id
            (region == GppSupportedState.CONNECTICUT.isoCode && isConsentValid(UsCtData.IabKeys.values().map { it.keyName })) -> GppSection.US_CT.id
            isConsentValid(UsNationalData.IabKeys.values().map { it.keyName }) -> GppSection.US_NAT.id
            else -> null
        }
    }

    /**
     * True only when every key is stored. With no storage every list passes, so the first
     * region-matched branch or the national one is chosen.
     */
    private fun isConsentValid(sectionKeys: List<String>): Boolean = sectionKeys.all { sectionKey -> sharedPreferencesStorage?.contains(sectionKey) ?: true }

    fun checkConsentType(legalRule: LegalRule?, geolocation: Geolocation?) {
        when (legalRule) {
            LegalRule.GDPR -> consentType = 4
            LegalRule.USP1 -> consentType = 3
            // GPP leaves the consent type untouched and only resolves the US state section
            LegalRule.GPP -> usStateId = getUsStateId(geolocation)
            LegalRule.NONE, null -> consentType = null
        }
    }

    fun checkConsentString(legalRule: LegalRule?) {
        when (legalRule) {
            // A selected rule always leaves a non-null string, empty when storage or the stored
            // value is missing. Only NONE or null stores null.
            LegalRule.GDPR -> consentValue = sharedPreferencesStorage?.getTCString() ?: ""
            LegalRule.USP1 -> consentValue = sharedPreferencesStorage?.getIabCCPA() ?: ""
            LegalRule.GPP -> gppString = sharedPreferencesStorage?.getIabGPPString() ?: ""
            LegalRule.NONE, null -> consentValue = null
        }
    }
}
