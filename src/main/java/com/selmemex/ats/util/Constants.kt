/*
 * Holds shared constants: HTTP status codes, the allowed US privacy string characters, envelope
 * timing defaults in milliseconds, and the storage key names watched for consent changes.
 */
package com.selmemex.ats.util

import java.util.concurrent.TimeUnit

internal object Constants {

    enum class ResponseCode(val value: Int) {
        OK(200),
        NO_CONTENT(204),
        BAD_REQUEST(400),
        UNAUTHORIZED(401),
        PAYMENT_REQUIRED(402),
        FORBIDDEN(403),
        NOT_FOUND(404)
    }

    /**
     * Order matters, because ConsentHandler's log message names the three entries by index.
     */
    val validCharacters = charArrayOf('Y', 'N', '-')

    /**
     * 15 days is 1,296,000,000 ms, and the refresh interval below is 1,800,000 ms.
     */
    val ENVELOPE_DEFAULT_TTL = TimeUnit.DAYS.toMillis(15)
    val ENVELOPE_DEFAULT_REFRESH_INTERVAL = TimeUnit.MINUTES.toMillis(30)
    /**
     * Leaves out the TC string key.
     */
    val consentKeysObserved = listOf(IABKeys.IAB_CCPA_KEY.value, IABKeys.IABTCF_PURPOSE_CONSENTS_KEY.value, IABKeys.IABTCF_VENDOR_CONSENTS_KEY.value, IABKeys.IABGPP_STRING_KEY.value)

    enum class IABKeys(val value: String) {
        IAB_CCPA_KEY("IABUSPrivacy_String"),
        IABTCF_TC_STRING_KEY("IABTCF_TCString"),
        IABTCF_VENDOR_CONSENTS_KEY("IABTCF_VendorConsents"),
        IABTCF_PURPOSE_CONSENTS_KEY("IABTCF_PurposeConsents"),
        IABGPP_STRING_KEY("IABGPP_HDR_GppString")
    }

    enum class ATSKeys(val value: String) {
        CONFIG_LAST_MODIFIED_KEY("ConfigLastModified"),
        APP_ID_DATE_CHECKED_KEY("AppIdChecked")
    }

}
