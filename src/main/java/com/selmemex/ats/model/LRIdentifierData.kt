package com.selmemex.ats.model

/**
 * Defines a type of user identifier.
 */
open class LRIdentifierData {
    /**
     * Validation success response.
     * @return Validation always true
     */
    open fun isValid(): IdentifierValidation {
        // The base type accepts anything; subclasses override it to add their checks.
        return IdentifierValidation(true, null)
    }
}
