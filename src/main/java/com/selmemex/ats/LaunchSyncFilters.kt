/*
 * Starts a filter sync through the helper, passing null as its only argument.
 */
package com.selmemex.ats

internal fun launchSyncFilters() {
    LRAtsManagerHelper.syncFilters(null)
}
