package com.selmemex.ats.model

data class UsCoData(
    val version: Int?,
    val sharingNotice: Int?,
    val saleOptOutNotice: Int?,
    val targetedAdvertisingOptOutNotice: Int?,
    val saleOptOut: Int?,
    val targetedAdvertisingOptOut: Int?,
    val sensitiveDataProcessing: List<Int>?,
    val knownChildSensitiveDataConsents: Int?,
    val mspaCoveredTransaction: Int?,
    val mspaOptOutOptionMode: Int?,
    val mspaServiceProviderMode: Int?
) {

    /**
     * Returns true if the user has consented to data usage: every notice given (1), no opt-out
     * chosen (2), and no sensitive-data or known-child consent set (7 zeros, known child 0). A null
     * field gives false; version and the three mspa fields are not checked.
     */
    fun hasConsent(): Boolean {
        return sharingNotice == 1 &&
            saleOptOutNotice == 1 &&
            targetedAdvertisingOptOutNotice == 1 &&
            saleOptOut == 2 &&
            targetedAdvertisingOptOut == 2 &&
            sensitiveDataProcessing == List(7) { 0 } &&
            knownChildSensitiveDataConsents == 0
    }

    /**
     * Keys of the IABGPP_USCO data elements in the default SharedPreferences.
     */
    enum class IabKeys(val keyName: String) {
        IABGPP_USCO_VERSION_KEY("IABGPP_USCO_Version"),
        IABGPP_USCO_SHARING_NOTICE_KEY("IABGPP_USCO_SharingNotice"),
        IABGPP_USCO_SALE_OPT_OUT_NOTICE_KEY("IABGPP_USCO_SaleOptOutNotice"),
        IABGPP_USCO_TARGETED_ADVERTISING_OPT_OUT_NOTICE_KEY("IABGPP_USCO_TargetedAdvertisingOptOutNotice"),
        IABGPP_USCO_SALE_OPT_OUT_KEY("IABGPP_USCO_SaleOptOut"),
        IABGPP_USCO_TARGETED_ADVERTISING_OPT_OUT_KEY("IABGPP_USCO_TargetedAdvertisingOptOut"),
        IABGPP_USCO_SENSITIVE_DATA_PROCESSING_KEY("IABGPP_USCO_SensitiveDataProcessing"),
        IABGPP_USCO_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY("IABGPP_USCO_KnownChildSensitiveDataConsents"),
        IABGPP_USCO_MSPA_COVERED_TRANSACTION_KEY("IABGPP_USCO_MspaCoveredTransaction"),
        IABGPP_USCO_MSPA_OPT_OUT_OPTION_MODE_KEY("IABGPP_USCO_MspaOptOutOptionMode"),
        IABGPP_USCO_MSPA_SERVICE_PROVIDER_MODE_KEY("IABGPP_USCO_MspaServiceProviderMode")
    }
}
