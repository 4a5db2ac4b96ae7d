package com.selmemex.ats.model

/**
 * The legislation whose consent is checked for the current user.
 */
enum class LegalRule(val logMessage: String) {
    GDPR("GDPR (IAB TCF)"),
    USP1("CCPA (IAB USP)"),
    GPP("GPP (IAB GPP)"),
    NONE("no legislation")
}
