package com.selmemex.ats.model

data class UsCtData(
    val version: Int?,
    val sharingNotice: Int?,
    val saleOptOutNotice: Int?,
    val targetedAdvertisingOptOutNotice: Int?,
    val saleOptOut: Int?,
    val targetedAdvertisingOptOut: Int?,
    val sensitiveDataProcessing: List<Int>?,
    val knownChildSensitiveDataConsents: List<Int>?,
    val mspaCoveredTransaction: Int?,
    val mspaOptOutOptionMode: Int?,
    val mspaServiceProviderMode: Int?
) {

    /**
     * Returns true if the user has consented to data usage: every notice given (1), no opt-out
     * chosen (2), and no sensitive-data or known-child consent set (8 zeros, known child 3 zeros). A null
     * field gives false; version and the three mspa fields are not checked.
     */
    fun hasConsent(): Boolean {
        return sharingNotice == 1 &&
            saleOptOutNotice == 1 &&
            targetedAdvertisingOptOutNotice == 1 &&
            saleOptOut == 2 &&
            targetedAdvertisingOptOut == 2 &&
            sensitiveDataProcessing == List(8) { 0 } &&
            knownChildSensitiveDataConsents == List(3) { 0 }
    }

    /**
     * Keys of the IABGPP_USCT data elements in the default SharedPreferences.
     */
    enum class IabKeys(val keyName: String) {
        IABGPP_USCT_VERSION_KEY("IABGPP_USCT_Version"),
        IABGPP_USCT_SHARING_NOTICE_KEY("IABGPP_USCT_SharingNotice"),
        IABGPP_USCT_SALE_OPT_OUT_NOTICE_KEY("IABGPP_USCT_SaleOptOutNotice"),
        IABGPP_USCT_TARGETED_ADVERTISING_OPT_OUT_NOTICE_KEY("IABGPP_USCT_TargetedAdvertisingOptOutNotice"),
        IABGPP_USCT_SALE_OPT_OUT_KEY("IABGPP_USCT_SaleOptOut"),
        IABGPP_USCT_TARGETED_ADVERTISING_OPT_OUT_KEY("IABGPP_USCT_TargetedAdvertisingOptOut"),
        IABGPP_USCT_SENSITIVE_DATA_PROCESSING_KEY("IABGPP_USCT_SensitiveDataProcessing"),
        IABGPP_USCT_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY("IABGPP_USCT_KnownChildSensitiveDataConsents"),
        IABGPP_USCT_MSPA_COVERED_TRANSACTION_KEY("IABGPP_USCT_MspaCoveredTransaction"),
        IABGPP_USCT_MSPA_OPT_OUT_OPTION_MODE_KEY("IABGPP_USCT_MspaOptOutOptionMode"),
        IABGPP_USCT_MSPA_SERVICE_PROVIDER_MODE_KEY("IABGPP_USCT_MspaServiceProviderMode")
    }
}
