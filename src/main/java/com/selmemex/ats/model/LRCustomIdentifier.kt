/*
 * Wraps a caller-supplied custom ID, rejects it when null or empty, and compares by that ID so
 * that equal IDs collapse in hash-based collections.
 */
package com.selmemex.ats.model

import com.selmemex.ats.LRError

class LRCustomIdentifier(
    customId: String
) : LRIdentifierData() {
    var customId: String? = customId

    override fun isValid(): IdentifierValidation {
        // For example, customId = "" yields isValid false with an LRError.
        return if (customId.isNullOrEmpty())
            IdentifierValidation(
                isValid = false,
                error = LRError(
                    "Unable to get the envelope for identifier. Identifier is not valid."
                )
            )
        else IdentifierValidation(isValid = true, error = null)
    }

    override fun equals(other: Any?): Boolean {
        return if (other is LRCustomIdentifier && customId == other.customId)
            true
        else false
    }

    /**
     * Hashes only customId to stay consistent with equals; a null customId hashes to 0.
     */
    override fun hashCode(): Int = customId.hashCode()
}
