/*
 * Pairs a validity flag with the LRError that explains a failed check.
 */
package com.selmemex.ats.model

import com.selmemex.ats.LRError

data class IdentifierValidation(
    val isValid: Boolean,
    val error: LRError?
)
