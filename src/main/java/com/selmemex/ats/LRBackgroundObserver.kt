/*
 * Lifecycle callbacks write one shared flag on LRAtsManagerHelper, so code reading appInForeground
 * sees the latest start or stop event.
 */
package com.selmemex.ats

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Keeps LRAtsManagerHelper.appInForeground true while the process is started.
 */
internal class LRBackgroundObserver : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        LRAtsManagerHelper.appInForeground = true
    }

    override fun onStop(owner: LifecycleOwner) {
        LRAtsManagerHelper.appInForeground = false
    }
}
