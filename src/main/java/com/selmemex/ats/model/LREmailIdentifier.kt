package com.selmemex.ats.model

import com.selmemex.ats.LRError
import com.selmemex.ats.util.HashingHandler
import com.selmemex.ats.util.UserIdentifierValidator

/**
 * Defines email user identifier.
 */
class LREmailIdentifier : LRIdentifierData {
    /**
     * Starts as empty rather than null, so the hash constructor leaves it empty and isValid skips
     * the format check.
     */
    var email: String? = ""
    var sha1: String? = null
    var sha256: String? = null
    var md5: String? = null

    /**
     * Creates user identifiers with hashed email.
     * @param sha1 User's email sha1 hash.
     * @param sha256 User's email sha256 hash.
     * @param md5 User's email md5 hash.
     */
    constructor(sha1: String?, sha256: String?, md5: String?) {
        this.sha1 = sha1
        this.sha256 = sha256
        this.md5 = md5
    }

    /**
     * Creates user identifiers with unhashed email.
     * @param email User's email.
     */
    constructor(email: String) {
        // The stored email and all three hashes use the lowercased value, so differently cased
        // inputs give equal identifiers.
        this.email = email.lowercase()
        // An empty email yields null hashes, which isValid then rejects.
        this.sha1 = email.takeIf { it.isNotEmpty() }?.lowercase()?.let { HashingHandler.sha1(it) }
        this.sha256 = email.takeIf { it.isNotEmpty() }?.lowercase()?.let { HashingHandler.sha256(it) }
        this.md5 = email.takeIf { it.isNotEmpty() }?.lowercase()?.let { HashingHandler.md5(it) }
    }

    /**
     * Validates email identifiers.
     *
     * At least one of sha1, sha256, md5 must be non-empty.
     * If email is not null or empty, validates its format.
     * @return Validation with status and error.
     */
    override fun isValid(): IdentifierValidation {
        // A raw email is not enough on its own; at least one hash must be present.
        if (listOf(sha1, sha256, md5).all { it.isNullOrEmpty() }) return IdentifierValidation(false, LRError("Unable to get the envelope for identifier. Identifier is not valid."))

        if (!email.isNullOrEmpty() && !UserIdentifierValidator().isEmailValid(email!!)) return IdentifierValidation(
            false, LRError("Error while generating envelope. Invalid email format.")
        )

        return IdentifierValidation(true, null)
    }

    /**
     * Compares two objects of the same class.
     * @param other Object to compare with
     * @return true if other equals this
     */
    override fun equals(other: Any?): Boolean {
        if (other !is LREmailIdentifier) return false
        // The raw email is ignored, so equality rests only on the three hashes.
        return this.sha1 == other.sha1 && this.sha256 == other.sha256 && this.md5 == other.md5
    }

    override fun hashCode(): Int = listOf(sha1, sha256, md5).hashCode()
}
