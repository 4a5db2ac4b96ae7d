/*
 * Deletes all stored identifiers on the IO dispatcher, and does nothing when no database manager
 * is set.
 */
package com.selmemex.ats

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteAllIdentifiersTask() = withContext(Dispatchers.IO) {
    LRAtsManagerHelper.databaseManager?.deleteAllIdentifiers()
}
