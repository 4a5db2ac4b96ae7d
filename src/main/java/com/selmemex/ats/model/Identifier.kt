/*
 * Room table row holding one user's hashed and custom identifiers.
 */
package com.selmemex.ats.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "identifier")
data class Identifier(
    val sha1: String?,
    val sha256: String?,
    val md5: String?,
    val customId: String?,
    val type: String?,
    val usedForRegularAts: Int?,
    val usedForOnDeviceAts: Int?,
) {
    /**
     * Declared in the body, so the data-class equals ignores it; the default 0 lets Room generate
     * the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var userId: Long = 0L
}
