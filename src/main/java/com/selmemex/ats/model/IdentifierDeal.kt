/*
 * Room join table linking Identifier rows to BloomFilterData deals, one row per userId and dealId
 * pair, so one user can map to many deals and one deal to many users.
 */
package com.selmemex.ats.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey

/**
 * The composite key keeps each pair unique, and deleting either parent row cascades to remove its
 * links.
 */
@Entity(
    tableName = "identifier_deal",
    primaryKeys = ["userId", "dealId"],
    foreignKeys = [
        ForeignKey(
            entity = Identifier::class,
            parentColumns = ["userId"],
            childColumns = ["userId"],
            onDelete = ForeignKey.CASCADE
        ),
        ForeignKey(
            entity = BloomFilterData::class,
            parentColumns = ["dealId"],
            childColumns = ["dealId"],
            onDelete = ForeignKey.CASCADE
        )
    ]
)
internal data class IdentifierDeal(
    @ColumnInfo(index = true)
    val userId: Long,

    @ColumnInfo(index = true)
    val dealId: String
)
