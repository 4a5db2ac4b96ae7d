/*
 * Exercises the lifecycle of LRAtsManager in test mode, where startup needs no service. It covers
 * callback delivery and removal, reset, disabling, repeated or competing initialize calls,
 * foreground tracking and logging to files. Each test clears the shared SDK state first and
 * registers a RecordingCallback. The SDK answers on the main looper, so every wait goes through
 * awaitMain, directly or through initialize and answer.
 */
package com.selmemex.ats

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.preference.PreferenceManager
import com.selmemex.ats.model.BloomFilterSyncStatus
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LREmailIdentifier
import com.selmemex.ats.model.LREvent
import com.selmemex.ats.model.SdkStatus
import com.selmemex.ats.util.Constants
import com.selmemex.ats.util.DateTimeHandler
import com.selmemex.ats.util.SelmeMexLoggingHandler
import java.io.File
import java.time.Duration
import java.util.Calendar
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SdkStateTest {
    private val events = RecordingCallback()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The test-mode configuration that most tests initialize with. A different placement ID is
     * used where a clashing configuration is needed.
     */
    private val testMode = LRAtsConfiguration("test-placement", isTestMode = true)

    @Before
    fun setUp() {
        resetSdkState()
        LRAtsManager.setAtsManagerCallback(events)
    }

    @Test
    fun eventsAndErrorsReachTheCallbackUntilItIsRemoved() {
        assertEquals(false to LRError("No appId provided!"), initialize(LRAtsConfiguration("", isTestMode = true)))
        awaitMain { events.errors.isNotEmpty() }
        assertEquals(listOf(LRError("No appId provided!")), events.errors)
        assertEquals(SdkStatus.ERROR, LRAtsManager.sdkStatus)

        initialize(testMode)
        awaitMain { LREvent.SHOULD_SYNCHRONIZE in events.events }
        // The failed start above also sent LOADING. That is why LOADING appears twice before READY
        // and SHOULD_SYNCHRONIZE.
        assertEquals(listOf(LREvent.LOADING, LREvent.LOADING, LREvent.READY, LREvent.SHOULD_SYNCHRONIZE), events.events)

        LRAtsManager.removeAtsManagerCallback()
        LRAtsManager.isDisabled = true
        shadowOf(Looper.getMainLooper()).idle()
        // After removal, the DISABLED event is no longer recorded, so the count stays at the four
        // startup events.
        assertEquals(4, events.events.size)
    }

    @Test
    fun resetDeletesTheSdkDataAndKeepsTheAppsConsent() {
        val consent = PreferenceManager.getDefaultSharedPreferences(app)
        consent.edit().putString(Constants.IABKeys.IAB_CCPA_KEY.value, "1YNN").commit()
        initialize(testMode)
        // Syncing and fetching an envelope fill the database and bloom_filters, so the reset has
        // SDK data to delete.
        answer<BloomFilterSyncStatus?, LRError?> { reply -> LRAtsManager.syncFilters { s, e -> reply(s, e) } }
        answer<Envelope?, LRError?> { reply -> LRAtsManager.getEnvelope(LREmailIdentifier("someone@example.com")) { e, error -> reply(e, error) } }
        // The configuration file is written here so the check below has a file to see removed.
        val configurationFile = File(app.filesDir, "ats_on_device_selmemex.json").apply { writeText("{}") }
        val sdkPreferences = app.getSharedPreferences("com.selmemex.ats.preferences", 0)
        // The failure message prints the whole preferences map, which shows what was stored if the
        // key is missing.
        assertTrue(sdkPreferences.all.toString(), sdkPreferences.contains(Constants.ATSKeys.APP_ID_DATE_CHECKED_KEY.value))
        // The manager is taken before the reset so the same database can be queried after it.
        val database = LRAtsManagerHelper.databaseManager!!

        LRAtsManager.resetSdk()
        awaitMain { LREvent.RESET in events.events }
        assertEquals(SdkStatus.NOT_INITIALIZED, LRAtsManager.sdkStatus)
        assertFalse(configurationFile.exists())
        assertFalse(File(app.filesDir, "bloom_filters").exists())
        // The SDK's preferences file is emptied, while the app's consent in the default
        // preferences survives.
        assertTrue(sdkPreferences.all.isEmpty())
        assertEquals("1YNN", consent.getString(Constants.IABKeys.IAB_CCPA_KEY.value, null))
        runBlocking {
            assertNull(database.getEnvelope())
            assertTrue(database.getAllBloomFilters()!!.isEmpty())
        }
        // After a reset, a new start succeeds with the same configuration.
        assertEquals(true to null, initialize(testMode))
    }

    @Test
    fun disablingRefusesInitializeUntilEnabledAgain() {
        LRAtsManager.isDisabled = true
        // The status changes at once. The DISABLED event arrives later through the main looper.
        assertEquals(SdkStatus.DISABLED, LRAtsManager.sdkStatus)
        awaitMain { LREvent.DISABLED in events.events }
        assertEquals(false to LRError("Initialization is not possible, because SDK is disabled."), initialize(testMode))

        LRAtsManager.isDisabled = false
        assertEquals(SdkStatus.NOT_INITIALIZED, LRAtsManager.sdkStatus)
        assertEquals(true to null, initialize(testMode))
        assertEquals(SdkStatus.READY, LRAtsManager.sdkStatus)
        assertEquals("2.4.0", LRAtsManager.getSdkVersion())
    }

    @Test
    fun initializeAnswersByStatus() {
        val other = LRAtsConfiguration("other-placement", isTestMode = true)
        val answers = mutableListOf<Pair<Boolean, LRError?>>()
        // While the first call is loading, a second call with the same configuration waits for it.
        // A call with a different configuration is refused at once, so its error is the only
        // answer before the looper runs.
        LRAtsManager.initialize(app, testMode) { ok, e -> answers += ok to e }
        LRAtsManager.initialize(app, testMode) { ok, e -> answers += ok to e }
        LRAtsManager.initialize(app, other) { ok, e -> answers += ok to e }
        assertEquals(LRError("Initialization is not possible because SDK is already loading with a different configuration."), answers.single().second)
        awaitMain { answers.size == 3 }
        // The two matching calls are then both answered with success.
        assertEquals(listOf(true to null, true to null), answers.drop(1))

        assertEquals(true to null, initialize(testMode))
        // Once READY, the same configuration succeeds again straight away, but another one is
        // refused until a reset.
        assertEquals(
            false to LRError("Initialization is not possible because SDK is already initialized with a different configuration. Please reset SDK and initialize it again."),
            initialize(other)
        )
    }

    @Test
    fun aCallerToldOfAFailureMayInitializeAgainFromItsCallback() {
        val answers = mutableListOf<Pair<Boolean, LRError?>>()
        LRAtsManager.initialize(app, LRAtsConfiguration("", isTestMode = true)) { ok, e ->
            answers += ok to e
            // This second call runs inside the callback of the failed one. It must succeed, which
            // means the status no longer blocks a new start by then.
            LRAtsManager.initialize(app, testMode) { retried, error -> answers += retried to error }
        }
        awaitMain { answers.size == 2 }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false to LRError("No appId provided!"), true to null), answers)
    }

    @Test
    fun processLifecycleSetsForeground() {
        // androidx.startup's provider, which Robolectric does not install, would start the process lifecycle
        ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java).invoke(null, app)
        initialize(testMode)
        shadowOf(Looper.getMainLooper()).idle()

        // setup drives the activity to RESUMED, which moves the process to the foreground.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(LRAtsManagerHelper.appInForeground)
        activity.pause().stop()
        // ProcessLifecycleOwner sends its stop event after a delay, so the looper is run for one
        // second before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(LRAtsManagerHelper.appInForeground)
    }

    @Test
    fun logsGoToTodaysFileAndLogcatKeepsWarningsAndErrors() {
        ShadowLog.clear()
        initialize(testMode.copy(logToFileEnabled = true))
        val today = DateTimeHandler.calendarToDate(Calendar.getInstance(), "yyyy-MM-dd")
        assertTrue(File(app.filesDir, "logs/$today.log").readText().contains("SDK is in test mode"))
        val levels = ShadowLog.getLogsForTag("SelmeMexLogger").map { it.type }.toSet()
        // Without logging enabled by the configuration, only warnings reach logcat, such as the
        // test-mode notice that is also written to the file.
        assertEquals(setOf(Log.WARN), levels)

        LRAtsManager.resetSdk()
        awaitMain { LREvent.RESET in events.events }
        initialize(testMode)
        // A start without file logging removes the logs directory. The removal is awaited because
        // it finishes after the start answers.
        awaitMain { !File(app.filesDir, "logs").exists() }
    }

    @Test
    fun aLogThatCannotBeZippedIsKeptAndLoggingGoesOn() {
        val logs = File(app.filesDir, "logs").apply { mkdirs() }
        File(logs, "2020-01-01.log").writeText("old line\n")
        // A directory already holds the zip's name, so the old log cannot be zipped. Neither the
        // start nor today's file may fail because of that.
        File(logs, "2020-01-01.zip").mkdir()
        assertEquals(true to null, initialize(testMode.copy(logToFileEnabled = true)))
        val today = DateTimeHandler.calendarToDate(Calendar.getInstance(), "yyyy-MM-dd")
        assertTrue(File(logs, "$today.log").readText().contains("SDK is in test mode"))
        assertEquals("old line\n", File(logs, "2020-01-01.log").readText())
    }

    @Test
    fun aNewDaysLogFileZipsTheOlderOnes() {
        val logs = File(app.filesDir, "logs").apply { mkdirs() }
        File(logs, "2020-01-01.log").writeText("old line\n")
        SelmeMexLoggingHandler.generateTodayDebugLog(logs)
        val today = DateTimeHandler.calendarToDate(Calendar.getInstance(), "yyyy-MM-dd")
        // After the call, the directory holds only the new zip and today's file. The old .log is
        // gone.
        assertEquals(setOf("2020-01-01.zip", "$today.log"), logs.list()!!.toSet())
        ZipFile(File(logs, "2020-01-01.zip")).use { zip ->
            assertEquals("old line\n", zip.getInputStream(zip.getEntry("2020-01-01.log")).reader().readText())
        }
    }
}
