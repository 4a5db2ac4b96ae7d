/*
 * Names the sync timing choices, which serialize as the camelCase strings given by @SerialName
 * rather than the constant names.
 */
package com.selmemex.ats.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SyncTime {
    @SerialName("none")
    NONE,

    @SerialName("duringNight")
    DURING_NIGHT,

    @SerialName("duringInactiveHours")
    DURING_INACTIVE_HOURS
}
