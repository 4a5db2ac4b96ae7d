/*
 * Holds an optional error message decoded from a serialized response body.
 */
package com.selmemex.ats.model

import kotlinx.serialization.Serializable

@Serializable
internal class ErrorBody {
    /**
     * Stays null when the decoded input has no message field.
     */
    var message: String? = null
}
