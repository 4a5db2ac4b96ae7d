/*
 * Identifier for deal lookups, built either from a SHA-256 hash or from an email that the
 * secondary constructor lowercases and hashes. isValid requires a non-empty hash and, when an
 * email is present, a well-formed one.
 */
package com.selmemex.ats.model

import com.selmemex.ats.LRError
import com.selmemex.ats.util.HashingHandler
import com.selmemex.ats.util.UserIdentifierValidator

class LRDealIdentifier(
    sha256: String,
    md5: String? = null,
    sha1: String? = null
) : LRIdentifierData() {
    var sha256: String? = sha256
    /**
     * Stays empty unless the email constructor ran, so isValid then skips the format check.
     */
    var email: String? = ""

    // Starting logic for when this class is instantiated with just an email address
    constructor(email: String) : this("", null) {
        this.email = email.lowercase()
        // An empty email leaves sha256 null, so LRDealIdentifier("") later fails the hash check.
        sha256 = email.takeIf{ !it.isEmpty() }?.lowercase()?.let {
            HashingHandler.sha256(it)
        }
    }

    override fun isValid(): IdentifierValidation {
        return if (sha256.isNullOrEmpty())
            IdentifierValidation(
                isValid = false,
                error = LRError(
                    "Unable to get Deal IDs for identifier. Identifier is not valid."
                )
            )
        else if (!email.isNullOrEmpty() && email?.let { !UserIdentifierValidator().isEmailValid(it) } == true)
            IdentifierValidation(
                isValid = false,
                error = LRError(
                    "Error while getting deal IDs. Invalid email format."
                )
            )
        else
            IdentifierValidation(isValid = true, error = null)
    }
}
