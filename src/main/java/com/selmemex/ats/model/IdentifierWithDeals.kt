/*
 * Room query result that loads an Identifier together with every BloomFilterData deal linked to it
 * through the identifier_deal junction table.
 */
package com.selmemex.ats.model

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation

data class IdentifierWithDeals(
    @Embedded
    val identifier: Identifier,

    @Relation(
        entity = BloomFilterData::class,
        parentColumn = "userId",
        entityColumn = "dealId",
        associateBy = Junction(
            IdentifierDeal::class,
            parentColumn = "userId",
            entityColumn = "dealId"
        )
    )
    val deals: List<BloomFilterData>
)
