package com.selmemex.ats.model

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Relation between an [Identifier] and an [EnvelopeData] representing a complete data.
 */
internal data class EnvelopeWithIdentifier(
    @Embedded val identifier: Identifier, //parent

    @Relation(
        parentColumn = "userId",
        entityColumn = "userId"
    )
    val envelopeData: EnvelopeData //child
)
