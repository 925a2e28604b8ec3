package org.fensatra.sdk

import android.content.Intent
import androidx.camera.view.StandInCamera
import core.LoadingOverlayView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ScanFlowTest {
    @Test
    fun verificationCapturesOnceAndCallsTheServer() = LocalServer.engineServer().use { server ->
        val flow = FlowRecorder()
        val scan = startScan(ScanActivity::class.java, Intent().putExtra("session_flow", "verification"), flow, server, listOf(frame(0.5)))
        val root = scan.get().window.decorView
        assertTrue(runUntil { ShadowLog.getLogsForTag("VerySDK-ServerStub").isNotEmpty() && LoadingOverlayView.current == null })
        assertEquals(listOf("/libpalmid.so"), server.requests)
        assertEquals(1, ShadowLog.getLogsForTag("VerySDK-Camera").count { it.msg.startsWith("capture taken") })
        assertTrue(shownTexts(root).contains("Almost done"))
        assertEquals(androidx.camera.core.CameraSelector.LENS_FACING_FRONT, StandInCamera.lensFacing)
    }
}
