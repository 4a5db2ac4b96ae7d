package com.selmemex.ats.model

import com.selmemex.ats.LRError

/**
 * Defines envelope user identifier.
 */
class LREnvelopeIdentifier(val envelope: String) : LRIdentifierData() {
    /**
     * Validates that the envelope is not blank.
     * @return Validation with status and error.
     */
    override fun isValid(): IdentifierValidation {
        // Whitespace-only input such as "  " counts as empty and is rejected.
        if (envelope.trim().isEmpty()) return IdentifierValidation(false, LRError("Unable to get the envelope for identifier. Identifier is not valid."))
        return IdentifierValidation(true, null)
    }
}
