/*
 * Holds the IABGPP_USUT values as nullable numbers and reduces them to one consent verdict through
 * hasConsent; the nested IabKeys enum gives a key string for each field, in the same order as the
 * constructor parameters.
 */
package com.selmemex.ats.model

/**
 * Any field may be null, and a null in a field that hasConsent checks makes that check false.
 */
data class UsUtData(
    val version: Int?,
    val sharingNotice: Int?,
    val saleOptOutNotice: Int?,
    val targetedAdvertisingOptOutNotice: Int?,
    val sensitiveDataProcessingOptOutNotice: Int?,
    val saleOptOut: Int?,
    val targetedAdvertisingOptOut: Int?,
    val sensitiveDataProcessing: List<Int>?,
    val knownChildSensitiveDataConsents: Int?,
    val mspaCoveredTransaction: Int?,
    val mspaOptOutOptionMode: Int?,
    val mspaServiceProviderMode: Int?

) {

    /**
     * Returns true if the user has consented to data usage based on predefined criteria.
     */
    fun hasConsent(): Boolean {
        // Every test is an exact match, so a null or unexpected code denies consent. For example,
        // sensitiveDataProcessingOptOutNotice passes at 0 or 1 but fails at 2, and
        // sensitiveDataProcessing must be exactly eight zeros, so seven zeros fail. version and
        // the three mspa fields are not checked.
        return sharingNotice == 1 &&
            saleOptOutNotice == 1 &&
            targetedAdvertisingOptOutNotice == 1 &&
            listOf(0, 1).contains(sensitiveDataProcessingOptOutNotice) &&
            saleOptOut == 2 &&
            targetedAdvertisingOptOut == 2 &&
            sensitiveDataProcessing == listOf(0, 0, 0, 0, 0, 0, 0, 0) &&
            knownChildSensitiveDataConsents == 0
    }

    /**
     * Enum representing the keys for IABGPP_USUT data elements.
     */
    enum class IabKeys(val keyName: String) {
        /**
         * No code in this class reads these keyName values.
         */
        IABGPP_USUT_VERSION_KEY("IABGPP_USUT_Version"),
        IABGPP_USUT_SHARING_NOTICE_KEY("IABGPP_USUT_SharingNotice"),
        IABGPP_USUT_SALE_OPT_OUT_NOTICE_KEY("IABGPP_USUT_SaleOptOutNotice"),
        IABGPP_USUT_TARGETED_ADVERTISING_OPT_OUT_NOTICE_KEY("IABGPP_USUT_TargetedAdvertisingOptOutNotice"),
        IABGPP_USUT_SENSITIVE_DATA_PROCESSING_OPT_OUT_NOTICE_KEY("IABGPP_USUT_SensitiveDataProcessingOptOutNotice"),
        IABGPP_USUT_SALE_OPT_OUT_KEY("IABGPP_USUT_SaleOptOut"),
        IABGPP_USUT_TARGETED_ADVERTISING_OPT_OUT_KEY("IABGPP_USUT_TargetedAdvertisingOptOut"),
        IABGPP_USUT_SENSITIVE_DATA_PROCESSING_KEY("IABGPP_USUT_SensitiveDataProcessing"),
        IABGPP_USUT_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY("IABGPP_USUT_KnownChildSensitiveDataConsents"),
        IABGPP_USUT_MSPA_COVERED_TRANSACTION_KEY("IABGPP_USUT_MspaCoveredTransaction"),
        IABGPP_USUT_MSPA_OPT_OUT_OPTION_MODE_KEY("IABGPP_USUT_MspaOptOutOptionMode"),
        IABGPP_USUT_MSPA_SERVICE_PROVIDER_MODE_KEY("IABGPP_USUT_MspaServiceProviderMode")
    }
}
