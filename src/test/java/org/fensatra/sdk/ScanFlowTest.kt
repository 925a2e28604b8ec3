/*
 * Runs ScanActivity in Robolectric through startScan, feeding it StandInCamera frames and a
 * LocalServer and collecting what the flow hands back in a FlowRecorder, while runUntil waits on
 * each expected condition. In these tests frame(0.5) is the frame a capture comes from, frame(0.0)
 * draws the "closer" hint and frame(1.0) the "back" hint. The cases cover one verification
 * capture, four enrollment captures with a camera switch, the torch button, and the errors that
 * end a failed library download or a palm that never holds steady.
 */
package org.fensatra.sdk

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.widget.ImageButton
import androidx.camera.core.CameraSelector
import androidx.camera.view.StandInCamera
import app.model.ErrorCode
import app.model.SdkError
import core.AuthThemes
import core.LoadingOverlayView
import core.ScanProgressView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The scan from the camera's frames to the captures and the server call. */
@RunWith(RobolectricTestRunner::class)
class ScanFlowTest {
    /**
     * JUnit makes a new instance for each test, so each test records into its own FlowRecorder.
     */
    private val flow = FlowRecorder()

    @After
    fun tearDown() = endScans()

    private fun start(server: LocalServer, frames: List<StandInCamera.Frame>, intent: Intent = Intent().putExtra("session_flow", "verification")) =
        startScan(ScanActivity::class.java, intent, flow, server, frames)

    @Test
    fun verificationCapturesOnceAndCallsTheServer() = LocalServer.engineServer().use { server ->
        val root = start(server, listOf(frame(0.5))).get().window.decorView
        assertTrue(runUntil { serverCalled() && allViews(root).none { it is LoadingOverlayView } })
        // LocalServer sees only the library download here.
        assertEquals(listOf("/libpalmid.so"), server.requests)
        assertEquals(1, captures())
        assertTrue(shownTexts(root).contains("Almost done"))
    }

    @Test
    fun enrollmentCapturesFourTimesAndSwitchesCameraForSideOne() = LocalServer.engineServer().use { server ->
        // A local session is always a verification: an enrollment comes as a session handed over.
        val session = Intent().putExtra("session_flow", "enrollment").putExtra("session_id", "s-1")
            .putExtra("session_nonce", "n-1").putExtra("session_nonce_expires_at", "2999-01-01T00:00:00Z")
        val scan = start(server, listOf(frame(0.5)), session)
        // The scan opens on the front camera and, by the time the server is called, has moved to
        // the back one.
        assertEquals(CameraSelector.LENS_FACING_FRONT, StandInCamera.lensFacing)
        assertTrue(runUntil { serverCalled() })
        assertEquals(4, captures())
        // The progress view counts all four captures as done.
        assertEquals(4, allViews(scan.get().window.decorView).filterIsInstance<ScanProgressView>().single().completed)
        assertEquals(CameraSelector.LENS_FACING_BACK, StandInCamera.lensFacing)
    }

    @Test
    fun darkOrBrightFramesShowTheHintAndNoCaptureUntilSteady() = LocalServer.engineServer().use { server ->
        val root = start(server, listOf(frame(0.0))).get().window.decorView
        assertTrue(runUntil { "Move your palm closer" in shownTexts(root) })
        // Assigning StandInCamera.frames swaps what the camera delivers while the scan runs.
        StandInCamera.frames = listOf(frame(1.0))
        assertTrue(runUntil { "Move your palm back" in shownTexts(root) })
        assertEquals(0, captures())
        StandInCamera.frames = listOf(frame(0.5))
        assertTrue(runUntil { serverCalled() })
        assertEquals(1, captures())
        // Once a capture is taken, no adjustment hint stays on screen.
        assertFalse(shownTexts(root).any { it.startsWith("Move your palm") })
    }

    @Test
    fun flashlightButtonTurnsTheTorchOnAndOff() = LocalServer.engineServer().use { server ->
        val scan = start(server, emptyList())
        val theme = AuthThemes.resolve(scan.get(), null)
        var button: ImageButton? = null
        assertTrue(runUntil { button = allViews(scan.get().window.decorView).filterIsInstance<ImageButton>().firstOrNull { it.contentDescription == "Toggle flashlight" }; button != null })
        // The button's circle colour: the theme's active colour while the torch is on, its
        // inactive colour while off.
        fun circle() = (button!!.background as GradientDrawable).color!!.defaultColor
        button!!.performClick()
        assertTrue(runUntil { StandInCamera.torchOn })
        assertEquals(theme.activeColor, circle())
        button!!.performClick()
        assertTrue(runUntil { !StandInCamera.torchOn })
        assertEquals(theme.inactiveColor, circle())
    }

    @Test
    fun libraryDownloadFailureEndsWithNativeLibDownloadFailed() = LocalServer { _, _ -> Answer(404) }.use { server ->
        start(server, listOf(frame(0.5)))
        assertTrue(runUntil { flow.outcomes.isNotEmpty() })
        assertEquals(ErrorCode.NATIVE_LIB_DOWNLOAD_FAILED, (flow.outcomes.single() as SdkError).code)
        // Four rounds of three attempts, as ensureNativeReady says.
        assertEquals(12, server.requests.size)
    }

    @Test
    fun noSteadyPalmEndsWithCaptureFailed() = LocalServer.engineServer().use { server ->
        start(server, listOf(frame(0.0), frame(1.0)))
        assertTrue(runUntil { flow.outcomes.isNotEmpty() })
        assertEquals(ErrorCode.CAPTURE_FAILED, (flow.outcomes.single() as SdkError).code)
        assertEquals(0, captures())
    }
}
