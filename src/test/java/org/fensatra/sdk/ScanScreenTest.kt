/*
 * Checks the scan screen's layout in each theme, its ways out, and what the error sheet and
 * success overlay do, with startScan, LocalServer and FlowRecorder as in ScanFlowTest. Closing and
 * denying the camera must each end the flow once; an expired handed-over session must raise the
 * "Session expired" sheet, whose action retries while retries remain and otherwise finishes with
 * result code 4; a liveness check must show its success overlay before reporting success, or
 * report at once when show_success is false.
 */
package org.fensatra.sdk

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Parcel
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toolbar
import androidx.camera.view.PreviewView
import app.model.ErrorCode
import app.model.SdkError
import core.AdjustmentHintView
import core.AuthThemes
import core.BottomStatusView
import core.PalmOverlayView
import core.ResultOverlayView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The scan screen's views, exits, error sheet and success overlay. */
@RunWith(RobolectricTestRunner::class)
class ScanScreenTest {
    private val flow = FlowRecorder()

    @After
    fun tearDown() = endScans()

    private fun verification() = Intent().putExtra("session_flow", "verification")

    @Test
    fun opensInDarkLightAndSystemTheme() = LocalServer.engineServer().use { server ->
        for (mode in listOf("dark", "light", "system")) {
            // The config as it arrives from another process.
            val config = Parcel.obtain().run {
                VeryConfig("u-1", mode, "en").writeToParcel(this, 0)
                // Writing leaves the parcel's position at its end; rewinding to 0 lets CREATOR
                // read the three strings back in the order they were written.
                setDataPosition(0)
                VeryConfig.CREATOR.createFromParcel(this)
            }
            // With grantCamera false the test looks only at the views the screen builds.
            val scan = startScan(ScanActivity::class.java, verification().putExtra("config", config), flow, server, emptyList(), grantCamera = false)
            // The first child of the content frame is the screen's root, painted in the theme's
            // background colour.
            val root = scan.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
            assertEquals(AuthThemes.resolve(scan.get(), mode).backgroundColor, (root.background as ColorDrawable).color)
            val views = allViews(root)
            // Each of these views must appear exactly once in every theme.
            for (type in listOf(PreviewView::class, PalmOverlayView::class, BottomStatusView::class, AdjustmentHintView::class, ResultOverlayView::class, Toolbar::class)) {
                assertEquals(mode, 1, views.count { type.isInstance(it) })
            }
        }
    }

    @Test
    fun closeButtonAndBackKeyCancelOnce() = LocalServer.engineServer().use { server ->
        val activity = startScan(ScanActivity::class.java, verification(), flow, server, emptyList()).get()
        // Taps within a second of the clock's start are ignored as repeats.
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(2))
        allViews(activity.window.decorView).filterIsInstance<Toolbar>().single().let { allViews(it).filterIsInstance<ImageButton>().single() }.performClick()
        // The back key after the close button adds no second outcome: only one "cancel" is
        // recorded.
        activity.onBackPressed()
        assertEquals(listOf("cancel"), flow.outcomes)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deniedCameraEndsWithPermissionError() = LocalServer.engineServer().use { server ->
        val activity = startScan(ScanActivity::class.java, verification(), flow, server, emptyList(), grantCamera = false).get()
        // A denied camera answer ends the flow with CAMERA_PERMISSION_DENIED and its default
        // message, and the screen finishes.
        activity.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(SdkError(ErrorCode.CAMERA_PERMISSION_DENIED, SdkError.defaultMessages()["camera_permission_denied"]!!)), flow.outcomes)
        assertTrue(activity.isFinishing)
    }

    /**
     * The nonce expiry lies in the past, which SessionTimes.isExpired reports as expired.
     */
    private fun expiredSession(flow: String = "verification") = Intent().putExtra("session_flow", flow).putExtra("session_id", "s-1")
        .putExtra("session_nonce", "n-1").putExtra("session_nonce_expires_at", "2020-01-01T00:00:00Z")

    private fun tapSheetAction(activity: ScanActivity) {
        // Waits for the sheet's title, then taps its action, the only Button on screen; the sheet
        // removes itself before running the retry or finish decision.
        assertTrue(runUntil { "Session expired" in shownTexts(activity.window.decorView) })
        allViews(activity.window.decorView).filterIsInstance<Button>().single().performClick()
    }

    @Test
    fun expiredSessionSheetRetriesWithTheHandedOverSession() = LocalServer.engineServer().use { server ->
        val activity = startScan(ScanActivity::class.java, expiredSession("enrollment"), flow, server, listOf(frame(0.5))).get()
        tapSheetAction(activity)
        // The retry scans the same enrollment, four captures again, and finds it expired again.
        assertTrue(runUntil { captures() == 8 && "Session expired" in shownTexts(activity.window.decorView) })
        // No retry reaches the server call while the session stays expired.
        assertFalse(serverCalled())
    }

    @Test
    fun expiredSessionSheetFinishesWithCode4WhenRetriesAreSpent() {
        // Nine failed library downloads spend the three retries; the tenth succeeds.
        LocalServer { _, n -> if (n <= 9) Answer(404) else Answer(200, LocalServer.engine) }.use { server ->
            val activity = startScan(ScanActivity::class.java, expiredSession(), flow, server, listOf(frame(0.5))).get()
            tapSheetAction(activity)
            // With the retries spent, the action finishes the screen with result code 4 instead of
            // scanning again.
            assertEquals(4, shadowOf(activity).resultCode)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun livenessShowsSuccessThenSucceeds() = LocalServer.engineServer().use { server ->
        val activity = startScan(LivenessCheckActivity::class.java, Intent(), flow, server, listOf(frame(0.5))).get()
        assertTrue(runUntil { "Success" in shownTexts(activity.window.decorView) })
        // The success state covers the rest of the screen, the status text included.
        val overlay = allViews(activity.window.decorView).filterIsInstance<ResultOverlayView>().single()
        // The overlay must be its parent's last child, so it is drawn above everything else there.
        assertSame(overlay, (overlay.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) })
        // No outcome is reported while the success state is still on screen.
        assertTrue(flow.outcomes.isEmpty())
        assertTrue(runUntil { flow.outcomes.isNotEmpty() })
        // Liveness reports a VeryResult with an empty session id and no user.
        assertEquals(listOf(VeryResult("success", "", null)), flow.outcomes)
        assertEquals(1, captures())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun livenessWithoutSuccessScreenSucceedsAtOnce() = LocalServer.engineServer().use { server ->
        val activity = startScan(LivenessCheckActivity::class.java, Intent().putExtra("show_success", false), flow, server, listOf(frame(0.5))).get()
        assertTrue(runUntil { flow.outcomes.isNotEmpty() })
        assertEquals(listOf(VeryResult("success", "", null)), flow.outcomes)
        // With show_success false the success text never appears.
        assertTrue("Success" !in shownTexts(activity.window.decorView))
    }
}
