package com.selmemex.ats

import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LREvent
import com.selmemex.ats.model.SdkStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TestModeTest {
    private val events = RecordingCallback()

    @Before
    fun setUp() {
        resetSdkState()
        LRAtsManager.setAtsManagerCallback(events)
    }

    @Test
    fun initializeInTestModeIsReady() {
        val (ok, error) = initialize(LRAtsConfiguration("test-placement", isTestMode = true))
        assertTrue(ok)
        assertNull(error)
        assertEquals(SdkStatus.READY, LRAtsManager.sdkStatus)
        awaitMain { LREvent.SHOULD_SYNCHRONIZE in events.events }
        assertEquals(listOf(LREvent.LOADING, LREvent.READY, LREvent.SHOULD_SYNCHRONIZE), events.events)
    }
}
