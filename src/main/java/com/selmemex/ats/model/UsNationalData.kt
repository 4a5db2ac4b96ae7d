/*
 * Holds one US national privacy record as nullable integers and integer lists, and decides from
 * those values whether the record counts as consent. hasConsent compares fields against fixed
 * accepted values, and a null field matches none of them, so any missing checked value gives
 * false. The nested enum pairs each field with a string key name.
 */
package com.selmemex.ats.model

/**
 * As a data class, equality and hashCode cover all sixteen fields, and the two lists compare by
 * content.
 */
data class UsNationalData(
    val version: Int?,
    val sharingNotice: Int?,
    val saleOptOutNotice: Int?,
    val sharingOptOutNotice: Int?,
    val targetedAdvertisingOptOutNotice: Int?,
    val sensitiveDataProcessingOptOutNotice: Int?,
    val sensitiveDataLimitUseNotice: Int?,
    val saleOptOut: Int?,
    val sharingOptOut: Int?,
    val targetedAdvertisingOptOut: Int?,
    val sensitiveDataProcessing: List<Int>?,
    val knownChildSensitiveDataConsents: List<Int>?,
    val personalDataConsents: Int?,
    val mspaCoveredTransaction: Int?,
    val mspaOptOutOptionMode: Int?,
    val mspaServiceProviderMode: Int?
) {
    // True only when every notice was given, no opt-out was chosen and no sensitive data consent is set
    fun hasConsent(): Boolean {
        // Matches are exact: sensitiveDataProcessing must equal a list of twelve zeros and
        // knownChildSensitiveDataConsents a list of two zeros, so eleven zeros or [0, 0, 0] fails.
        // The two sensitive-data notices accept 0 or 1, personalDataConsents accepts 0 or 2, the
        // other four notices need 1 and the three opt-outs need 2. version and the three mspa
        // fields are never checked.
        return sharingNotice == 1 &&
                saleOptOutNotice == 1 &&
                sharingOptOutNotice == 1 &&
                targetedAdvertisingOptOutNotice == 1 &&
                sensitiveDataProcessingOptOutNotice in listOf(0, 1) &&
                sensitiveDataLimitUseNotice in listOf(0, 1) &&
                saleOptOut == 2 &&
                sharingOptOut == 2 &&
                targetedAdvertisingOptOut == 2 &&
                sensitiveDataProcessing == listOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0) &&
                knownChildSensitiveDataConsents == listOf(0, 0) &&
                personalDataConsents in listOf(0, 2)
    }

    /**
     * Each keyName is the matching property name with a leading capital and the IABGPP_USNAT_
     * prefix, for example sharingNotice becomes IABGPP_USNAT_SharingNotice.
     */
    enum class IabKeys(val keyName: String) {
        IABGPP_USNAT_VERSION_KEY("IABGPP_USNAT_Version"),
        IABGPP_USNAT_SHARING_NOTICE_KEY("IABGPP_USNAT_SharingNotice"),
        IABGPP_USNAT_SALE_OPT_OUT_NOTICE_KEY("IABGPP_USNAT_SaleOptOutNotice"),
        IABGPP_USNAT_SHARING_OPT_OUT_NOTICE_KEY("IABGPP_USNAT_SharingOptOutNotice"),
        IABGPP_USNAT_TARGETED_ADVERTISING_OPT_OUT_NOTICE_KEY("IABGPP_USNAT_TargetedAdvertisingOptOutNotice"),
        IABGPP_USNAT_SENSITIVE_DATA_PROCESSING_OPT_OUT_NOTICE_KEY("IABGPP_USNAT_SensitiveDataProcessingOptOutNotice"),
        IABGPP_USNAT_SENSITIVE_DATA_LIMIT_USE_NOTICE("IABGPP_USNAT_SensitiveDataLimitUseNotice"),
        IABGPP_USNAT_SALE_OPT_OUT_KEY("IABGPP_USNAT_SaleOptOut"),
        IABGPP_USNAT_SHARING_OPT_OUT_KEY("IABGPP_USNAT_SharingOptOut"),
        IABGPP_USNAT_TARGETED_ADVERTISING_OPT_OUT_KEY("IABGPP_USNAT_TargetedAdvertisingOptOut"),
        IABGPP_USNAT_SENSITIVE_DATA_PROCESSING_KEY("IABGPP_USNAT_SensitiveDataProcessing"),
        IABGPP_USNAT_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY("IABGPP_USNAT_KnownChildSensitiveDataConsents"),
        IABGPP_USNAT_PERSONAL_DATA_CONSENTS_KEY("IABGPP_USNAT_PersonalDataConsents"),
        IABGPP_USNAT_MSPA_COVERED_TRANSACTION_KEY("IABGPP_USNAT_MspaCoveredTransaction"),
        IABGPP_USNAT_MSPA_OPT_OUT_OPTION_MODE_KEY("IABGPP_USNAT_MspaOptOutOptionMode"),
        IABGPP_USNAT_MSPA_SERVICE_PROVIDER_MODE_KEY("IABGPP_USNAT_MspaServiceProviderMode"),
    }
}
