package com.selmemex.ats.model

data class UsVaData(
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
     * chosen (2), and no sensitive-data or known-child consent set (8 zeros, known child 0). A null
     * field gives false; version and the three mspa fields are not checked.
     */
    fun hasConsent(): Boolean {
        return sharingNotice == 1 &&
            saleOptOutNotice == 1 &&
            targetedAdvertisingOptOutNotice == 1 &&
            saleOptOut == 2 &&
            targetedAdvertisingOptOut == 2 &&
            sensitiveDataProcessing == List(8) { 0 } &&
            knownChildSensitiveDataConsents == 0
    }

    /**
     * Keys of the IABGPP_USVA data elements in the default SharedPreferences.
     */
    enum class IabKeys(val keyName: String) {
        IABGPP_USVA_VERSION_KEY("IABGPP_USVA_Version"),
        IABGPP_USVA_SHARING_NOTICE_KEY("IABGPP_USVA_SharingNotice"),
        IABGPP_USVA_SALE_OPT_OUT_NOTICE_KEY("IABGPP_USVA_SaleOptOutNotice"),
        IABGPP_USVA_TARGETED_ADVERTISING_OPT_OUT_NOTICE_KEY("IABGPP_USVA_TargetedAdvertisingOptOutNotice"),
        IABGPP_USVA_SALE_OPT_OUT_KEY("IABGPP_USVA_SaleOptOut"),
        IABGPP_USVA_TARGETED_ADVERTISING_OPT_OUT_KEY("IABGPP_USVA_TargetedAdvertisingOptOut"),
        IABGPP_USVA_SENSITIVE_DATA_PROCESSING_KEY("IABGPP_USVA_SensitiveDataProcessing"),
        IABGPP_USVA_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY("IABGPP_USVA_KnownChildSensitiveDataConsents"),
        IABGPP_USVA_MSPA_COVERED_TRANSACTION_KEY("IABGPP_USVA_MspaCoveredTransaction"),
        IABGPP_USVA_MSPA_OPT_OUT_OPTION_MODE_KEY("IABGPP_USVA_MspaOptOutOptionMode"),
        IABGPP_USVA_MSPA_SERVICE_PROVIDER_MODE_KEY("IABGPP_USVA_MspaServiceProviderMode")
    }
}
