/*
 * Holds one set of California GPP section values, all nullable, and decides from them whether they
 * amount to consent; the nested enum gives the stored key name for each field.
 */
package com.selmemex.ats.model

/**
 * Any null among the fields that hasConsent reads makes it return false, since null never equals 1
 * or 2 and is never in listOf(0, 1).
 */
data class UsCaData(
    val version: Int?,
    val saleOptOutNotice: Int?,
    val sharingOptOutNotice: Int?,
    val sensitiveDataLimitUseNotice: Int?,
    val saleOptOut: Int?,
    val sharingOptOut: Int?,
    val sensitiveDataProcessing: List<Int?>?,
    val knownChildSensitiveDataConsents: List<Int?>?,
    val personalDataConsents: Int?,
    val mspaCoveredTransaction: Int?,
    val mspaOptOutOptionMode: Int?,
    val mspaServiceProviderMode: Int?
) {

    /**
     * The version and the three mspa fields are not checked, and list equality compares size and
     * elements, so nine zeros pass but eight zeros, ten zeros or a null element fail.
     */
    fun hasConsent() : Boolean = saleOptOutNotice == 1 && sharingOptOutNotice == 1 && sensitiveDataLimitUseNotice in listOf(0, 1)
            && saleOptOut == 2 && sharingOptOut == 2 && sensitiveDataProcessing == List(9) { 0 } && knownChildSensitiveDataConsents ==  List(2) { 0 } && personalDataConsents in listOf(0, 2)

    /**
     * Entries follow the constructor's field order, one key per field.
     */
    enum class IabKeys(val keyName: String) {
        IABGPP_USCA_VERSION_KEY("IABGPP_USCA_Version"),
        IABGPP_USCA_SALE_OPT_OUT_NOTICE_KEY("IABGPP_USCA_SaleOptOutNotice"),
        IABGPP_USCA_SHARING_OPT_OUT_NOTICE_KEY("IABGPP_USCA_SharingOptOutNotice"),
        IABGPP_USCA_SENSITIVE_DATA_LIMITED_USE_NOTICE_KEY("IABGPP_USCA_SensitiveDataLimitUseNotice"),
        IABGPP_USCA_SALE_OPT_OUT_KEY("IABGPP_USCA_SaleOptOut"),
        IABGPP_USCA_SHARING_OPT_OUT_KEY("IABGPP_USCA_SharingOptOut"),
        IABGPP_USCA_SENSITIVE_DATA_PROCESSING_KEY("IABGPP_USCA_SensitiveDataProcessing"),
        IABGPP_USCA_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY("IABGPP_USCA_KnownChildSensitiveDataConsents"),
        IABGPP_USCA_PERSONAL_DATA_CONSENTS_KEY("IABGPP_USCA_PersonalDataConsents"),
        IABGPP_USCA_MSPA_COVERED_TRANSACTION_KEY("IABGPP_USCA_MspaCoveredTransaction"),
        IABGPP_USCA_MSPA_OPT_OUT_OPTION_MODE_KEY("IABGPP_USCA_MspaOptOutOptionMode"),
        IABGPP_USCA_MSPA_SERVICE_PROVIDER_MODE_KEY("IABGPP_USCA_MspaServiceProviderMode"),
    }
}
