/*
 * Runs four SDK calls in order, each one starting only after the one before it has answered. Every
 * callback sets the shared `done` flag, and waitFor polls that flag while idling the main looper.
 * The flag is reset before each call, because a flag still true from the last call would let the
 * wait return at once.
 */
package example

import android.os.Looper
import com.selmemex.ats.LRAtsManager
import com.selmemex.ats.LRError
import com.selmemex.ats.callbacks.LRAtsManagerCallback
import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LRDealIdentifier
import com.selmemex.ats.model.LREmailIdentifier
import com.selmemex.ats.model.LREvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host app's part, run under Robolectric: initialize in test mode, get an envelope, sync the
 * filters and ask for deal IDs. The SDK answers on the main looper, which runs here only when idled.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private fun waitFor(answered: () -> Boolean) {
        while (!answered()) {
            // idle runs only tasks already queued on the main looper, so a callback posted later
            // from another thread is picked up on a later pass, after the 10 ms sleep.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun run() {
        // Set before initialize so that events or errors from every later call reach it.
        LRAtsManager.setAtsManagerCallback(object : LRAtsManagerCallback {
            override fun eventFired(event: LREvent) = println("event: $event")
            override fun didReceiveError(error: LRError) = println("error: ${error.message}")
        })

        var done = false
        LRAtsManager.initialize(RuntimeEnvironment.getApplication(), LRAtsConfiguration("example-placement", isTestMode = true)) { success, error ->
            println("initialize: $success, error: ${error?.message}, status: ${LRAtsManager.sdkStatus}")
            done = true
        }
        waitFor { done }

        done = false
        LRAtsManager.getEnvelope(LREmailIdentifier("user1@example.com")) { envelope, error ->
            println("envelope: ${envelope?.envelope ?: error?.message}")
            done = true
        }
        waitFor { done }

        done = false
        LRAtsManager.syncFilters { status, error ->
            println("sync: ${status ?: error?.message}")
            done = true
        }
        waitFor { done }

        done = false
        LRAtsManager.getDealIDs(LRDealIdentifier("user1@example.com")) { result, error ->
            println("deal IDs: ${result?.dealIDList ?: error?.message} (${result?.status})")
            done = true
        }
        waitFor { done }
        // This runs only after all four callbacks have answered.
        println("SDK ${LRAtsManager.getSdkVersion()}")
    }
}
