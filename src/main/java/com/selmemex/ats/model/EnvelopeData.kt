/*
 * Room entity storing nullable envelope strings for one user, tied to an Identifier row.
 */
package com.selmemex.ats.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * Deleting an Identifier row also deletes its envelope rows through the cascade.
 */
@Entity(
    tableName = "envelope",
    foreignKeys = [
        ForeignKey(
            entity = Identifier::class,
            parentColumns = ["userId"],
            childColumns = ["userId"],
            onDelete = ForeignKey.CASCADE
        )]
)
internal data class EnvelopeData(

    @ColumnInfo(index = true)
    val userId: Long?,

    var envelope: String?,
    var envelope24: String?,
    var envelope25: String?,

    val lastRefreshTime: Long?,

    val createdAt: Long?,
) {
    /**
     * Declared outside the constructor, so Room assigns it on insert and the data class equality
     * ignores it.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    // userId is left out of the string form
    override fun toString(): String {
        return "EnvelopeData(envelope=$envelope, envelope24=$envelope24, envelope25=$envelope25, lastRefreshTime=$lastRefreshTime, createdAt=$createdAt)"
    }
}
