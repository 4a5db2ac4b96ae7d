/*
 * Carries sync settings as a serializable value in which every field is nullable, so each setting
 * may be null.
 */
package com.selmemex.ats.model

import kotlinx.serialization.Serializable

@Serializable
data class SyncConfiguration (
    val isAutomaticSyncEnabled: Boolean?,
    val maximumStorageAllowed: Int?,
    val isBackgroundSyncEnabled: Boolean?,
    val preferredSyncTime: SyncTime?,
    val useMobileNetwork: Boolean?
)
