/*
 * Deletes the logs folder under the app's files directory through configuration storage.
 */
package com.selmemex.ats

internal suspend fun setupLoggingToFileTask() {
    LRAtsManagerHelper.configurationStorage?.deleteFolder("${LRAtsManagerHelper.context?.filesDir?.absolutePath}/logs/")
}
