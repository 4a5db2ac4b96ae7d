/*
 * Holds four strings; bloomFilterId is read-only, while time, downloadPercentage and
 * appInForeground stay mutable.
 */
package com.selmemex.ats.model

data class LogPayload(
    val bloomFilterId: String,
    var time: String,
    var downloadPercentage: String,
    var appInForeground: String
) {
}
