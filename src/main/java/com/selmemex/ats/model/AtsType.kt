/*
 * Lists the ATS types, each mapped by kotlinx.serialization to the string given in its SerialName.
 */
package com.selmemex.ats.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AtsType {
    @SerialName("regular")
    REGULAR,

    @SerialName("onDevice")
    ON_DEVICE,

    @SerialName("automatic")
    AUTOMATIC,

    @SerialName("atsOnly")
    ATS_ONLY
}
