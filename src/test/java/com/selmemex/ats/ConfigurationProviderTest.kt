/*
 * Robolectric tests of ConfigurationProvider against a MockWebServer. Each test builds fresh
 * providers on the same server, configuration storage and preferences, and enqueues responses in
 * the order the provider will request them. The tests then check what the provider stores and
 * returns. They cover how the download answers by response code, and how the Last-Modified date
 * decides whether a new configuration is available.
 */
package com.selmemex.ats

import androidx.preference.PreferenceManager
import com.selmemex.ats.communication.RetrofitClient
import com.selmemex.ats.persistance.SharedPreferencesStorage
import com.selmemex.ats.storage.ConfigurationStorage
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigurationProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val storage = ConfigurationStorage(app)
    /**
     * Built from the default preferences and a separate file opened with mode 0,
     * Context.MODE_PRIVATE. The Last-Modified date is saved here.
     */
    private val preferences = SharedPreferencesStorage(
        PreferenceManager.getDefaultSharedPreferences(app),
        app.getSharedPreferences("com.selmemex.ats.preferences", 0)
    )

    @After
    fun tearDown() = server.shutdown()

    /**
     * Each call makes a new provider, so a later one sees only what storage and preferences
     * already hold.
     */
    private fun provider() = ConfigurationProvider(RetrofitClient(server.url("/placement/").toString()), storage, preferences)

    @Test
    fun downloadAnswersByResponseCode() = runBlocking {
        server.enqueue(MockResponse().setHeader("Last-Modified", "Wed, 01 Jul 2026 10:00:00 GMT").setBody("""{"pId": 5}"""))
        assertTrue(provider().downloadNewConfiguration())
        assertEquals(5, storage.getConfiguration()?.pId)
        assertEquals("Wed, 01 Jul 2026 10:00:00 GMT", preferences.getConfigurationDateModified())
        // The configuration file name is appended to the /placement/ base URL.
        assertEquals("/placement/ats_on_device_selmemex.json", server.takeRequest().path)

        // 403 and 404 return false, but 500 returns true. The code is passed as the assertion
        // message, so a failing case names itself.
        for ((code, answer) in listOf(403 to false, 404 to false, 500 to true)) {
            server.enqueue(MockResponse().setResponseCode(code))
            val provider = provider()
            assertEquals("$code", answer, provider.downloadNewConfiguration())
            // the last good configuration stays in use
            assertEquals(5, provider.configuration?.pId)
        }
    }

    @Test
    fun aNewConfigurationIsFetchedOnlyWhenItsDateIsNewer() = runBlocking {
        preferences.saveConfigurationDateModified("Wed, 01 Jul 2026 10:00:00 GMT")
        server.enqueue(MockResponse().setHeader("Last-Modified", "Wed, 01 Jul 2026 10:00:00 GMT"))
        // A date equal to the saved one does not count as new.
        assertFalse(provider().isNewConfigurationAvailable())
        server.enqueue(MockResponse().setHeader("Last-Modified", "Thu, 02 Jul 2026 10:00:00 GMT"))
        assertTrue(provider().isNewConfigurationAvailable())
        // takeRequest returns the earliest recorded request, the first check, which shows that the
        // check is sent as HEAD.
        assertEquals("HEAD", server.takeRequest().method)
    }
}
