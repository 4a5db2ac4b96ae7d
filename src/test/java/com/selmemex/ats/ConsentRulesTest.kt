/*
 * Checks the consent decisions of ConsentHandler against values written into the default
 * SharedPreferences, which the handler reads through SharedPreferencesStorage. The GPP tests write
 * a complete state or national section with storeConsentingSection. They then change one key to
 * show which value withdraws consent, or drop a key to show the fallback. The TCF and USP tests
 * pass strings straight to hasConsent. The change tests feed a sequence of strings to the
 * didXConsentChange methods and expect true only when the outcome differs from the one remembered
 * before.
 */
package com.selmemex.ats

import androidx.preference.PreferenceManager
import com.selmemex.ats.model.Geolocation
import com.selmemex.ats.model.UsCaData
import com.selmemex.ats.model.UsCoData
import com.selmemex.ats.model.UsCtData
import com.selmemex.ats.model.UsNationalData
import com.selmemex.ats.model.UsUtData
import com.selmemex.ats.model.UsVaData
import com.selmemex.ats.persistance.SharedPreferencesStorage
import com.selmemex.ats.util.ConsentHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConsentRulesTest {
    private val consent = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    /**
     * The handler starts from a consenting USP, purpose and vendor string and the GPP string
     * "gpp". The change tests therefore begin from an outcome of consent, and
     * didGPPConsentChange("gpp") counts as unchanged.
     */
    private val handler = ConsentHandler("1YNN", "1111111111", "0".repeat(96) + "1", "gpp", SharedPreferencesStorage(consent, null))

    private fun gppConsentIn(region: String) = handler.hasGppConsent(Geolocation("US", region))

    @Test
    fun eachStateUsesItsOwnSectionWhenAllItsKeysAreStored() {
        // Each region maps to its key names, the number of sensitive-data entries its section
        // expects, and its known-child value in the type that section stores: an underscore-joined
        // String for CA and CT, an Int for the others.
        val sections = mapOf(
            "CA" to Triple(UsCaData.IabKeys.values().map { it.keyName }, 9, "0_0"),
            "VA" to Triple(UsVaData.IabKeys.values().map { it.keyName }, 8, 0),
            "CO" to Triple(UsCoData.IabKeys.values().map { it.keyName }, 7, 0),
            "UT" to Triple(UsUtData.IabKeys.values().map { it.keyName }, 8, 0),
            "CT" to Triple(UsCtData.IabKeys.values().map { it.keyName }, 8, "0_0_0")
        )
        for ((region, section) in sections) {
            val (keys, sensitiveCount, knownChild) = section
            consent.storeConsentingSection(keys, sensitiveCount, knownChild)
            assertEquals(region, true, gppConsentIn(region))
            // storeConsentingSection wrote 2 here. Setting 1 alone must turn consent off.
            val saleOptOut = keys.first { it.endsWith("_SaleOptOut") }
            consent.edit().putInt(saleOptOut, 1).commit()
            assertEquals(region, false, gppConsentIn(region))
            // Rewriting the section resets SaleOptOut to 2, so the only thing wrong now is one
            // extra sensitive-data entry. For CA that is 10 instead of 9. A list of the wrong
            // length must also refuse consent.
            consent.storeConsentingSection(keys, sensitiveCount + 1, knownChild)
            assertEquals(region, false, gppConsentIn(region))
            // The next region starts from empty preferences, so leftover keys from this state
            // cannot complete or spoil the next one.
            consent.edit().clear().commit()
        }
    }

    @Test
    fun anIncompleteStateSectionFallsBackToUsNational() {
        // Dropping the first CA key leaves the section incomplete. With nothing else stored, the
        // answer is null rather than false.
        consent.storeConsentingSection(UsCaData.IabKeys.values().map { it.keyName }.drop(1), 9, "0_0")
        assertNull(gppConsentIn("CA"))
        // The national section has 12 sensitive-data entries. Once it is complete, CA is answered
        // from it.
        consent.storeConsentingSection(UsNationalData.IabKeys.values().map { it.keyName }, 12, "0_0")
        assertEquals(true, gppConsentIn("CA"))
        consent.edit().putInt(UsNationalData.IabKeys.IABGPP_USNAT_SHARING_OPT_OUT_KEY.keyName, 1).commit()
        // NY has no state section written by this test, so the national sharing opt-out of 1
        // answers it.
        assertEquals(false, gppConsentIn("NY"))
    }

    @Test
    fun tcfAndUspRules() {
        // The vendor string has '1' only at its last index, 96. All zeros fails, as does a
        // nine-character purpose string or a '0' at index 5 of the purposes.
        assertTrue(handler.hasConsent("0".repeat(96) + "1", "1111111111"))
        assertFalse(handler.hasConsent("0".repeat(96), "1111111111"))
        assertFalse(handler.hasConsent("0".repeat(96) + "1", "111111111"))
        assertFalse(handler.hasConsent("0".repeat(96) + "1", "1111101111"))
        // USP: "1-N-" gives consent. A 'Y' in the third place, an unknown letter such as 'X', or a
        // three-character string refuses it.
        assertTrue(handler.hasConsent("1-N-"))
        assertFalse(handler.hasConsent("1YYN"))
        assertFalse(handler.hasConsent("1YXN"))
        assertFalse(handler.hasConsent("1YN"))
    }

    @Test
    fun consentChangesCountOnlyWhenTheOutcomeChanges() {
        // "1NNN" consents like the initial "1YNN", so nothing changed. "1YYN" withdraws consent,
        // and "1YNN" then counts as a change back, so the remembered outcome follows the last
        // call.
        assertFalse(handler.didCCPAConsentChange("1NNN"))
        assertTrue(handler.didCCPAConsentChange("1YYN"))
        assertTrue(handler.didCCPAConsentChange("1YNN"))
        assertFalse(handler.didGDPRConsentChange("1".repeat(97), "1111111111"))
        // With all 97 vendor characters set, the outcome depends only on the purposes. A leading
        // '0' turns consent off, which counts as a change.
        assertTrue(handler.didGDPRConsentChange("1".repeat(97), "0111111111"))
        assertFalse(handler.didGPPConsentChange("gpp"))
        assertTrue(handler.didGPPConsentChange("gpp2"))
    }
}
