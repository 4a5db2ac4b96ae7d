/*
 * Registers the shared observer on the process lifecycle, removing it first so that repeated calls
 * leave only one registration.
 */
package com.selmemex.ats

import androidx.lifecycle.ProcessLifecycleOwner

internal fun addLifecycleListenerTask() {
    ProcessLifecycleOwner.get().lifecycle.removeObserver(LRAtsManagerHelper.lifecycleObserver)
    ProcessLifecycleOwner.get().lifecycle.addObserver(LRAtsManagerHelper.lifecycleObserver)
}
