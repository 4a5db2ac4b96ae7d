/*
 * Enumerates deal ID statuses; kotlinx serialization reads and writes each as its lowercase
 * SerialName.
 */
package com.selmemex.ats.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DealIDStatus {
    @SerialName("offline")
    OFFLINE,
    @SerialName("partial")
    PARTIAL,
    @SerialName("full")
    FULL,
    @SerialName("error")
    ERROR
}
