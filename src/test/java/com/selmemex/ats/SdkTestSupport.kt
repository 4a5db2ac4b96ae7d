/*
 * Provides the shared test support for the SDK tests. resetSdkState clears the singleton state
 * left by an earlier test. awaitMain pumps the main looper, where the SDK answers, until a
 * condition holds. answer and initialize turn the callback calls into plain return values.
 * RecordingCallback collects events and errors. storeConsentingSection writes a GPP section whose
 * values give consent.
 */
package com.selmemex.ats

import android.content.SharedPreferences
import android.os.Looper
import com.selmemex.ats.callbacks.LRAtsManagerCallback
import com.selmemex.ats.database.LRAtsManagerDatabase
import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LREvent
import com.selmemex.ats.model.SdkStatus
import com.selmemex.ats.util.SelmeMexLoggingHandler
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** LRAtsManagerHelper and the Room instance outlive a test: each test starts from a fresh SDK. */
internal fun resetSdkState() {
    // Coroutines are cancelled first, so a job from the previous test cannot write into the fields
    // after they are cleared.
    LRAtsManagerHelper.cancelCoroutines()
    LRAtsManagerHelper.isDisabled = false
    LRAtsManagerHelper.sdkStatus = SdkStatus.NOT_INITIALIZED
    LRAtsManagerHelper.lrConfiguration = null
    LRAtsManagerHelper.sdkEventsCallback = null
    LRAtsManagerHelper.hasConsentForNoLegislation = false
    LRAtsManagerHelper.legalRule = null
    LRAtsManagerHelper.dealIDStatus = null
    LRAtsManagerHelper.syncFiltersStatus = null
    LRAtsManagerHelper.resetProviders()
    SelmeMexLoggingHandler.isLoggingEnabled = false
    SelmeMexLoggingHandler.isLoggingToFileEnabled = false
    // The Room database is held in a private static field named instance. Closing it and setting
    // it to null keeps the next test from reusing a database from this one.
    LRAtsManagerDatabase::class.java.getDeclaredField("instance").run {
        isAccessible = true
        (get(null) as LRAtsManagerDatabase?)?.close()
        set(null, null)
    }
}

/** Runs the main looper, where the SDK answers, until [done] holds. */
internal fun awaitMain(timeoutMillis: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!done()) {
        // The deadline is checked before each pass, so a condition that never holds ends the test
        // with an error after 15 seconds by default. It does not hang.
        check(System.currentTimeMillis() < end) { "The SDK did not answer in time." }
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep gives the SDK's background threads time to post their answers between
        // looper passes.
        Thread.sleep(5)
    }
}

/** Calls [request] with a callback and waits for its one answer. */
internal fun <A, B> answer(request: ((A, B) -> Unit) -> Unit): Pair<A, B> {
    // If the request answers synchronously, result is already set and awaitMain returns at once.
    // Only the first answer is returned.
    var result: Pair<A, B>? = null
    request { a, b -> result = a to b }
    awaitMain { result != null }
    return result!!
}

/**
 * Answers as a Pair of the success flag and the error, for example true to null on success.
 */
internal fun initialize(configuration: LRAtsConfiguration) = answer { reply ->
    LRAtsManager.initialize(RuntimeEnvironment.getApplication(), configuration) { ok, error -> reply(ok, error) }
}

internal class RecordingCallback : LRAtsManagerCallback {
    /**
     * CopyOnWriteArrayList lets a test read or clear the lists while a callback adds to them,
     * without a ConcurrentModificationException.
     */
    val events = CopyOnWriteArrayList<LREvent>()
    val errors = CopyOnWriteArrayList<LRError>()
    override fun eventFired(event: LREvent) {
        events += event
    }

    override fun didReceiveError(error: LRError) {
        errors += error
    }
}

/**
 * Stores a GPP section whose values give consent: notices 1, opt-outs 2, [sensitiveCount] zeros of
 * sensitive data, the known-child value as given, 0 elsewhere.
 */
internal fun SharedPreferences.storeConsentingSection(keys: List<String>, sensitiveCount: Int, knownChild: Any) =
    edit().apply {
        // The branches are matched by key suffix, and the first match wins. For example, a key
        // ending in "SaleOptOut" gets 2, and one ending in "SaleOptOutNotice" gets 1.
        keys.forEach { key ->
            when {
                key.endsWith("SensitiveDataProcessing") -> putString(key, List(sensitiveCount) { "0" }.joinToString("_"))
                // Only a String or an Int is accepted. Any other type fails the cast.
                key.endsWith("KnownChildSensitiveDataConsents") -> if (knownChild is String) putString(key, knownChild) else putInt(key, knownChild as Int)
                key.endsWith("Notice") -> putInt(key, 1)
                key.endsWith("OptOut") -> putInt(key, 2)
                else -> putInt(key, 0)
            }
        }
    }.commit()
