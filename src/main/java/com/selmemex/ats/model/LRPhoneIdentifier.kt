package com.selmemex.ats.model

import com.selmemex.ats.LRError
import com.selmemex.ats.util.HashingHandler
import com.selmemex.ats.util.UserIdentifierValidator

/**
 * Defines phone number user identifier.
 */
class LRPhoneIdentifier : LRIdentifierData {
    var phoneNumber: String? = ""
    var sha1: String? = null

    /**
     * Creates user identifiers with hashed phone number.
     * @param sha1 User's phone number sha1 hash.
     * @param sha256 Not in use.
     * @param md5 Not in use.
     */
    constructor(sha1: String, sha256: String? = null, md5: String? = null) {
        this.sha1 = sha1
    }

    /**
     * Creates user identifiers with unhashed phone number.
     * @param phoneNumber User's phone number.
     */
    constructor(phoneNumber: String) {
        this.phoneNumber = phoneNumber
        // Unlike email, the number is hashed exactly as given, with no lowercasing or trimming.
        this.sha1 = phoneNumber.takeIf { it.isNotEmpty() }?.let { HashingHandler.sha1(it) }
    }

    /**
     * Validates phone number identifiers.
     *
     * Sha1 can't be empty or null.
     * If phone number is not null or empty, validates its format and generates sha1.
     * @return Validation with status and error.
     */
    override fun isValid(): IdentifierValidation {
        // Checked before the format, so an empty number with no hash fails with the generic error.
        if (sha1.isNullOrEmpty()) return IdentifierValidation(false, LRError("Unable to get the envelope for identifier. Identifier is not valid."))

        if (!phoneNumber.isNullOrEmpty() && !UserIdentifierValidator().isPhoneValid(phoneNumber!!)) return IdentifierValidation(
            false, LRError(
                "Error while generating envelope. Invalid phone number format."
            )
        )

        // Rehashes from phoneNumber, which is mutable. A hash passed to the hash constructor is
        // kept because phoneNumber stays empty there.
        if (!phoneNumber.isNullOrEmpty()) sha1 = phoneNumber?.let { HashingHandler.sha1(it) }

        return IdentifierValidation(true, null)
    }

    /**
     * Compares two objects of the same class.
     * @param other Object to compare with.
     * @return true if other equals this.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is LRPhoneIdentifier) return false
        // Only sha1 is compared; the raw number is ignored.
        return this.sha1 == other.sha1
    }

    override fun hashCode(): Int = sha1.hashCode()
}
