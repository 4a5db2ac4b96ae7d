package com.selmemex.ats.util

import java.util.logging.Level
import java.util.logging.Logger

internal fun Any.logD(message: String?) {
    // A null message is logged as an empty string.
    this.getLogger().log(Level.FINE, message ?: "")
}

internal fun Any.logI(message: String?) {
    this.getLogger().log(Level.INFO, message ?: "")
}

internal fun Any.logW(message: String?) {
    this.getLogger().log(Level.WARNING, message ?: "")
}

internal fun Any.logE(message: String?) {
    this.getLogger().log(Level.SEVERE, message ?: "")
}

/**
 * The logger is named after the receiver's simple class name.
 */
private fun Any.getLogger(): Logger {
    return Logger.getLogger(this::class.java.simpleName)
}

@JvmName("logDFrom")
internal fun logD(source: Any, message: String?) = source.logD(message)

@JvmName("logIFrom")
internal fun logI(source: Any, message: String?) = source.logI(message)

@JvmName("logWFrom")
internal fun logW(source: Any, message: String?) = source.logW(message)

@JvmName("logEFrom")
internal fun logE(source: Any, message: String?) = source.logE(message)
