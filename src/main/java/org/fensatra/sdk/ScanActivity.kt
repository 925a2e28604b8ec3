/*
 * Runs the palm scan screen: it builds its own view tree, gets camera permission, then runs a
 * coroutine that downloads the native library and palm model, creates native handles, captures one
 * palm image for verification or four for enrollment, and submits or reports the result. Since a
 * plain Activity has no lifecycle, each Android callback pushes a state into its own
 * LifecycleRegistry so lifecycleScope follows it. The native pointers are shared fields guarded by
 * handleLock and are freed either after the scan or by a background thread in onDestroy. Scan
 * callbacks reach the views through runOnUiThread.
 */
package org.fensatra.sdk

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toolbar
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.lifecycleScope
import core.AdjustmentHintView
import core.AuthTheme
import core.AuthThemes
import core.BottomStatusView
import core.CameraController
import core.CameraHelperFactory
import core.LoadingOverlay
import core.LoadingOverlayView
import core.Localization
import core.PalmOverlayView
import core.PalmScanCallback
import core.ResultOverlayView
import core.ScanExit
import core.ScanProgressView
import core.ScanSession
import core.ServerStub
import core.StatusOverlayView
import core.UiUtils
import core.VeryFlowRegistry
import sheet.ResultBottomSheet
import sheet.ResultSheetModel
import app.model.ErrorCode
import util.ErrorDisplays
import util.NativeLibStore
import app.model.ModelManager
import app.model.SdkError
import app.model.ErrorMapper
import util.SdkLog
import util.SessionTimes
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

open class ScanActivity : Activity(), LifecycleOwner, PalmScanCallback {

    /**
     * Every on* callback below must set currentState on this registry; moving it to DESTROYED in
     * onDestroy is what cancels the coroutines started from lifecycleScope.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    companion object {
        /**
         * The permission list is checked in both onCreate and onRequestPermissionsResult, with
         * request code 1001 linking the two.
         */
        private val CAMERA_PERMISSIONS = arrayOf(android.Manifest.permission.CAMERA)
    }

    private lateinit var previewView: PreviewView
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Captures run on this executor; onDestroy shuts it down and waits up to six seconds before
     * releasing the camera helper and the native handles.
     */
    private val cameraExecutor = Executors.newSingleThreadExecutor()
    /**
     * Runs nativeDestroy calls off the calling thread; releasePalmHandles stops queuing work once
     * this executor has been shut down.
     */
    private val destroyExecutor = Executors.newCachedThreadPool()
    var cameraHelper: CameraController? = null
    private val palmNative = PalmNative()
    /**
     * Zero means that no native object is held; these three pointers are published and cleared
     * together under handleLock.
     */
    private var palmHandle = 0L
    private var detectedPtr = 0L
    private var captureStatusPtr = 0L
    private val handleLock: Any = Any()
    /**
     * Set only after the native handles have been published in runScan; back, close, finish and
     * destroy clear it.
     */
    private val scanActive = AtomicBoolean(false)
    /**
     * Volatile because the scan coroutine and the scan callbacks write these from different
     * threads; -1 is the side used for verification, and currentAdjustment is reset to -1 before
     * each capture.
     */
    @Volatile private var currentNeedSide = -1
    @Volatile private var currentAdjustment = -1
    /**
     * Position in the sides array of the current capture; its parity picks the hand label and the
     * camera in onSwitchRequested.
     */
    private var captureIndex = 0
    private var isEnrollment = false
    private var torchAvailable = false
    private var torchOn = false
    private var flashlightButton: ImageButton? = null
    /**
     * Guards the flashlight button so it is requested at most once per activity instance.
     */
    private var flashlightRequested = false
    var config: VeryConfig? = null
    var livenessOnly = false
    private var showSuccess = true
    /**
     * Read from the liveness_mode extra, defaulting to 4 when the extra is absent.
     */
    var livenessMode = 4
    /**
     * Set by onPause when it stops the camera, so that onResume knows to restart the camera and
     * restore the torch.
     */
    private var resumeCameraOnResume = false
    /**
     * Shared by the download retry loop and the error-sheet retry path; both stop offering retries
     * once it reaches maxRetries.
     */
    private var retryCount = 0
    private val maxRetries = 3
    private lateinit var palmOverlayView: PalmOverlayView
    private lateinit var bottomStatusView: BottomStatusView
    private lateinit var adjustmentHintView: AdjustmentHintView
    private var resultOverlay: ResultOverlayView? = null
    private var progressView: ScanProgressView? = null
    private var statusView: StatusOverlayView? = null
    private var isShowingSuccess = false
    private var rootLayout: FrameLayout? = null
    /**
     * Once true, finish() goes straight to the platform finish and skips the registry checks.
     */
    private var finishRequested = false
    /**
     * Snapshot of the flow registry generation at construction; finish() compares it with the
     * current value to see whether a newer flow has started since.
     */
    private val creationGeneration = VeryFlowRegistry.generation()
    lateinit var previewContainer: FrameLayout
    /**
     * Written by the bottom scrim layout listener and used as the flashlight button's base bottom
     * offset.
     */
    var bottomPanelHeight = 0
    var topScrimHeight = 0
    /**
     * The part of the bottom scrim's top padding that was added to center the preview; it is
     * subtracted again so the padding does not feed back into the next panel-height calculation.
     */
    private var bottomScrimExtraPadding = 0
    lateinit var authTheme: AuthTheme

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The registry starts in the CREATED state here; onStart, onResume, onPause and onStop
        // keep it in step with the activity.
        lifecycleRegistry.currentState = Lifecycle.State.CREATED

        // Block screenshots and screen recording
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        // From API 33 the typed overload is used; older versions fall back to the deprecated
        // untyped call.
        config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("config", VeryConfig::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra("config")
        }
        livenessOnly = intent.getBooleanExtra("liveness_only", false)
        showSuccess = intent.getBooleanExtra("show_success", true)
        livenessMode = intent.getIntExtra("liveness_mode", 4)
        val flow = intent.getStringExtra("session_flow") ?: ""
        // Liveness-only is never enrollment. Otherwise the session_flow extra decides:
        // "verification" gives false, and any other non-empty value such as "enrollment" gives
        // true. With no flow, a missing or blank config userId means enrollment.
        isEnrollment = !livenessOnly && (if (flow.isNotEmpty()) flow != "verification" else config?.userId.isNullOrBlank())

        // Theme and language are resolved before buildLayout, because the layout reads authTheme
        // colors.
        authTheme = AuthThemes.resolve(this, config?.themeMode)
        config?.language?.let { Localization.setLanguage(it) }
        buildLayout()

        // The camera helper needs previewView, so it is created only after buildLayout. Without
        // permission the same setup continues in onRequestPermissionsResult.
        if (CAMERA_PERMISSIONS.all { ContextCompat.checkSelfPermission(baseContext, it) == PackageManager.PERMISSION_GRANTED }) {
            val helper = CameraHelperFactory.create(this, this, previewView)
            cameraHelper = helper
            // The hook comes from previewHook(), which returns null unless a subclass overrides
            // it.
            helper.setFrameHook(previewHook())
            (cameraHelper as CameraPreviewHelper?)?.start()
            startScanFlow()
        } else {
            ActivityCompat.requestPermissions(this, CAMERA_PERMISSIONS, 1001)
        }
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        if (resumeCameraOnResume) {
            resumeCameraOnResume = false
            (cameraHelper as CameraPreviewHelper?)?.start()
            // The torch is re-enabled only when it is available and was on before the pause.
            if (torchAvailable && torchOn) (cameraHelper as CameraPreviewHelper?)?.enableTorch()
        }
    }

    override fun onPause() {
        super.onPause()
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
        // Stops the camera only when the activity is not finishing, and remembers to restart it in
        // onResume.
        if (cameraHelper != null && !isFinishing) { (cameraHelper as CameraPreviewHelper?)?.stop(); resumeCameraOnResume = true }
    }

    override fun onStop() {
        super.onStop()
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    /**
     * Repeats the onCreate camera setup once permission is granted; a denial is passed to
     * reportError as CAMERA_PERMISSION_DENIED.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1001) {
            if (CAMERA_PERMISSIONS.all { ContextCompat.checkSelfPermission(baseContext, it) == PackageManager.PERMISSION_GRANTED }) {
                val helper = CameraHelperFactory.create(this, this, previewView)
                cameraHelper = helper
                helper.setFrameHook(previewHook())
                (cameraHelper as CameraPreviewHelper?)?.start()
                startScanFlow()
            } else {
                reportError(ErrorMapper.buildError(this, ErrorCode.CAMERA_PERMISSION_DENIED))
            }
        }
    }

    /**
     * Hooks for subclasses; the defaults do nothing, except reportError, which hands the error to
     * ScanExit.fail.
     */
    open fun onScanStarted() {}

    open fun onScanStopped() {}

    open fun onNativeDownloadFailed() {}

    open fun onNativeDownloadRetry() {}

    open fun reportError(sdkError: SdkError) { ScanExit.fail(this, sdkError) }

    open fun previewHook(): (() -> Unit)? = null

    /**
     * Returns early if the button already exists. Sizes are dp times density, so on a density of 3
     * the button is 180px with 42px padding, a 48px end margin and a bottom margin of 72px plus
     * bottomPanelHeight.
     */
    private fun createFlashlightButton() {
        if (flashlightButton != null) return
        val d = resources.displayMetrics.density
        val sizePx = (60 * d).toInt()
        val padPx = (14 * d).toInt()
        val marginPx = (16 * d).toInt()
        val bottomExtraPx = (24 * d).toInt()

        val circle = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
        }
        val btn = ImageButton(this).apply {
            background = circle
            // A missing or unreadable asset is only logged; the button is still added, without an
            // icon.
            val icon = try {
                assets.open("flashlight.png").use { BitmapFactory.decodeStream(it) }
            } catch (e: Throwable) {
                SdkLog.warn("VerySDK-ScanActivity", "flashlight.png missing from assets: ${e.message}")
                null
            }
            if (icon != null) setImageBitmap(icon)
            // SRC_IN paints the theme background color only where the icon has pixels, so the
            // glyph takes that color.
            setColorFilter(authTheme.backgroundColor, PorterDuff.Mode.SRC_IN)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(padPx, padPx, padPx, padPx)
            setOnClickListener { setTorchEnabled(!torchOn) }
            contentDescription = "Toggle flashlight"
            // Using the oval background as the outline clips the button to a circle and gives the
            // elevation shadow a round shape.
            outlineProvider = ViewOutlineProvider.BACKGROUND
            clipToOutline = true
        }
        val lp = FrameLayout.LayoutParams(sizePx, sizePx).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            marginEnd = marginPx
            bottomMargin = bottomExtraPx + bottomPanelHeight
        }
        previewContainer.addView(btn, lp)
        flashlightButton = btn
        // The button is offered only where the torch can be used, so onResume may restore it.
        torchAvailable = true
        updateFlashlightButton()
    }

    /**
     * Recolors the existing oval for the current torchOn state, with 10dp elevation when on and
     * 6dp when off; shadow tint colors are only set from API 28.
     */
    private fun updateFlashlightButton() {
        val btn = flashlightButton ?: return
        val circle = btn.background as? GradientDrawable ?: return
        val d = resources.displayMetrics.density
        circle.setColor(if (torchOn) authTheme.activeColor else authTheme.inactiveColor)
        btn.elevation = (if (torchOn) 10f else 6f) * d
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val tint = if (torchOn) authTheme.activeShadowColor else Color.BLACK
            btn.outlineSpotShadowColor = tint
            btn.outlineAmbientShadowColor = tint
        }
    }

    /**
     * Posting to the main handler keeps the torchOn update, the camera call and the button refresh
     * in order on the main thread, whichever thread called this.
     */
    private fun setTorchEnabled(enabled: Boolean) {
        mainHandler.post {
            torchOn = enabled
            (cameraHelper as CameraPreviewHelper?)?.setTorch(enabled)
            updateFlashlightButton()
        }
    }

    /**
     * Liveness-only always runs a local session. Otherwise a session handed over through intent
     * extras is reused, and a local session is created only when there is no session_id.
     */
    fun startScanFlow() {
        if (livenessOnly) {
            showLoadingOverlay()
            lifecycleScope.launch { runScan(createLocalSession()) }
            return
        }

        // Use session already created by AuthActivity if available
        val existingSessionId = intent.getStringExtra("session_id")
        if (existingSessionId != null) {
            // Missing extras become empty strings; an empty nonceExpiresAt is passed on to
            // SessionTimes.isExpired in submitCaptures.
            val session = ScanSession(
                sessionId = existingSessionId,
                nonce = intent.getStringExtra("session_nonce") ?: "",
                nonceExpiresAt = intent.getStringExtra("session_nonce_expires_at") ?: "",
                userStatus = intent.getStringExtra("session_user_status") ?: "",
                sessionFlow = intent.getStringExtra("session_flow") ?: "",
                enteredViaEmail = intent.getBooleanExtra("session_entered_via_email", false),
            )
            SdkLog.info("VerySDK-ScanActivity", "Using session from AuthActivity: id=${session.sessionId}, flow=${session.sessionFlow}")
            lifecycleScope.launch { runScan(session) }
        } else {
            showLoadingOverlay()
            lifecycleScope.launch { runScan(createLocalSession()) }
        }
    }

    // Makes sure the native library and palm model are downloaded, retrying up to three times per round.
    private suspend fun ensureNativeReady(): Boolean {
        // Each round tries the download three times with a one-second pause between attempts. When
        // a round fails, retryCount decides whether another round runs. Starting from retryCount
        // 0, rounds 1 to 3 raise it to 3, and after round 4 fails NATIVE_LIB_DOWNLOAD_FAILED is
        // reported, so there are at most 12 attempts.
        while (true) {
            // When both parts are already present it returns at once and shows no loading overlay.
            if (NativeLibStore.isAvailable(this) && ModelManager.isModelReady(this)) return true
            withContext(Dispatchers.Main) { showLoadingOverlay() }
            for (attempt in 1..3) {
                try {
                    NativeLibStore.download(this)
                    ModelManager.awaitReady(this)
                    // Only the status view is hidden here; the loading overlay stays up until
                    // runScan hides it after the native handles are created.
                    withContext(Dispatchers.Main) { hideStatusView() }
                    return true
                } catch (e: Throwable) {
                    SdkLog.failure("VerySDK-ScanActivity", "Native lib download failed (attempt $attempt/3)", e)
                    if (attempt < 3) delay(1000L)
                }
            }
            withContext(Dispatchers.Main) { hideLoadingOverlay() }
            // If the activity is going away, it returns false without reporting an error.
            if (isFinishing || isDestroyed) return false
            onNativeDownloadFailed()
            // retryCount is checked and raised on the main thread, the same thread the error-sheet
            // retry path uses.
            val retry = withContext(Dispatchers.Main) {
                if (retryCount < maxRetries) { retryCount++; true } else false
            }
            if (!retry) {
                reportError(ErrorMapper.buildError(this, ErrorCode.NATIVE_LIB_DOWNLOAD_FAILED))
                return false
            }
            onNativeDownloadRetry()
        }
    }

    /**
     * Applies the same cap as the download loop: it raises retryCount and returns true while it is
     * below maxRetries.
     */
    private suspend fun confirmRetry(): Boolean = withContext(Dispatchers.Main) {
        if (retryCount < maxRetries) { retryCount++; true } else false
    }

    private suspend fun runScan(session: ScanSession) {
        val isVerification = session.sessionFlow == "verification"
        // Verification makes a single capture with side -1, while enrollment makes four captures,
        // two on side 0 and then two on side 1.
        val sides = if (isVerification) arrayOf(-1) else arrayOf(0, 0, 1, 1)
        withContext(Dispatchers.Main) {
            progressView?.visibility = if (isVerification) View.GONE else View.VISIBLE
        }
        // On false, ensureNativeReady has already reported the error or the activity is finishing,
        // so there is nothing more to do here.
        if (!ensureNativeReady()) return

        val soPath = NativeLibStore.libraryPath(this)
        if (soPath == null) {
            SdkLog.error("VerySDK-ScanActivity", "Native lib missing after download")
            if (!isFinishing && !isDestroyed)
                reportError(ErrorMapper.buildError(this, ErrorCode.NATIVE_LIB_DOWNLOAD_FAILED))
            return
        }
        val modelBytes = withContext(Dispatchers.IO) { ModelManager.readModelBytes(this@ScanActivity) }
        if (modelBytes == null) {
            SdkLog.error("VerySDK-ScanActivity", "Palm model missing after download")
            if (!isFinishing && !isDestroyed)
                reportError(ErrorMapper.buildError(this, ErrorCode.NATIVE_LIB_DOWNLOAD_FAILED))
            return
        }
        SdkLog.info("VerySDK-ScanActivity", "ExternalModel init: soPath=$soPath modelBytes=${modelBytes.size}")

        var handle = 0L
        var detected = 0L
        var captureStatus = 0L
        try {
            // The library is loaded before any palmNative call. All three creations share one try
            // block, so a thrown exception is reported as CAPTURE_FAILED.
            withContext(Dispatchers.IO) { System.load(soPath) }
            SdkLog.info("VerySDK-ScanActivity", "ExternalModel init: PalmID_CreateFromStub available=" + palmNative.nativeIsCreateFromStubAvailable())
            handle = withContext(Dispatchers.IO) { palmNative.nativeCreate(modelBytes) }
            detected = withContext(Dispatchers.IO) { palmNative.nativeCreatePalmDetected() }
            captureStatus = withContext(Dispatchers.IO) { palmNative.nativeCreatePalmCaptureStatus() }
        } catch (e: Exception) {
            SdkLog.failure("VerySDK-ScanActivity", "Failed to create PalmID handle", e)
            if (!isFinishing && !isDestroyed)
                reportError(ErrorMapper.buildError(this, ErrorCode.CAPTURE_FAILED))
            return
        }

        // If any of the three creations returned zero, the ones that did succeed are freed before
        // the error is reported.
        if (handle == 0L || detected == 0L || captureStatus == 0L) {
            val stubStatus = palmNative.nativeLastCreateFromStubStatus()
            val stubAvailable = palmNative.nativeIsCreateFromStubAvailable()
            // A non-negative status is shown as four hex digits, so 18 becomes "0x0012"; a
            // negative status stays decimal, so -1 becomes "-1".
            val statusText = if (stubStatus >= 0) "0x%04X".format(stubStatus) else stubStatus.toString()
            SdkLog.error("VerySDK-ScanActivity", "CreateFromStub failed: status=$statusText symbolAvailable=$stubAvailable modelBytes=${modelBytes.size}")
            SdkLog.error("VerySDK-ScanActivity", "nativeCreate returned null handle/ptr: handle=$handle detected=$detected captureStatus=$captureStatus")
            if (handle != 0L) destroyExecutor.execute { palmNative.nativeDestroy(handle, 5000) }
            if (detected != 0L) {
                try { palmNative.nativeFreePalmDetected(detected) } catch (_: Exception) {}
            }
            if (captureStatus != 0L) {
                try { palmNative.nativeFreePalmCaptureStatus(captureStatus) } catch (_: Exception) {}
            }
            if (!isFinishing && !isDestroyed)
                reportError(ErrorMapper.buildError(this, ErrorCode.CAPTURE_FAILED))
            return
        }

        // All three pointers are published together under the lock, so the onDestroy thread sees
        // either all of them or none.
        synchronized(handleLock) {
            palmHandle = handle
            detectedPtr = detected
            captureStatusPtr = captureStatus
        }
        withContext(Dispatchers.IO) { scanActive.set(true) }

        val captures = ArrayList<String>()
        var index = 0
        withContext(Dispatchers.Main) { hideLoadingOverlay() }
        // The flashlight button is offered only for a verification scan that is not liveness-only,
        // and only once.
        if (!flashlightRequested && !isEnrollment && !livenessOnly) {
            flashlightRequested = true
            lifecycleScope.launch { createFlashlightButton() }
        }

        while (index < sides.size) {
            currentNeedSide = sides[index]
            captureIndex = index
            // Verification always uses "false". Enrollment alternates by index, giving "false",
            // "true", "false", "true" for indices 0 to 3.
            val handLabel = if (isVerification) "false" else (captureIndex % 2 == 1).toString()
            // Wait on the main thread before switching to the other hand
            if (!isVerification && sides.size > 1 && index >= 1 && currentNeedSide != sides[index - 1]) {
                // For the 0,0,1,1 enrollment order this runs only at index 2. The coroutine waits
                // until the main thread has switched to the primary camera for side 1.
                suspendCancellableCoroutine<Unit> { continuation ->
                    mainHandler.post {
                        selectCameraForSide(currentNeedSide)
                        continuation.resume(Unit)
                    }
                }
            }
            // The adjustment is reset before each capture, so a hint from the previous capture
            // does not carry over.
            currentAdjustment = -1
            withContext(Dispatchers.Main) {
                palmOverlayView.setNeedSide(currentNeedSide)
                bottomStatusView.update(0, null, currentNeedSide, index)
            }
            // Captures 1 and 3 repeat the previous side, so a one-second pause comes before each
            // of them.
            if (!isVerification && index > 0 && sides[index] == sides[index - 1]) delay(1000L)
            // capturePalm gives null when there is no camera helper or the capture fails; the
            // handles are then released and CAPTURE_FAILED is reported.
            val capture = capturePalm(handLabel, session.nonce, isVerification)
            if (capture == null) {
                releasePalmHandles()
                if (!isFinishing && !isDestroyed)
                    reportError(ErrorMapper.buildError(this, ErrorCode.CAPTURE_FAILED))
                return
            }
            captures.add(capture)
            index++
            if (!isVerification) mainHandler.post { progressView?.setCompletedSections(index) }
        }

        if (isFinishing || isDestroyed) {
            releasePalmHandles()
            return
        }
        if (captures.isEmpty()) {
            releasePalmHandles()
            reportError(ErrorMapper.buildError(this, ErrorCode.CAPTURE_FAILED))
            return
        }
        // Liveness-only shows localized thank-you text, while other flows show the fixed "Almost
        // done" message.
        val message = if (livenessOnly) Localization.text(this, "scan_liveness_thanks", "Thanks for verifying") else "Almost done"
        withContext(Dispatchers.Main) { showStatusText(message) }
        if (isFinishing || isDestroyed) {
            releasePalmHandles()
            return
        }
        // The captures are complete at this point, so the native handles are released before
        // submission.
        releasePalmHandles()
        submitCaptures(session, captures)
    }

    /**
     * Runs on cameraExecutor, so onDestroy frees no handle while it runs, and passes the current
     * handle fields to the camera helper; it returns null when cameraHelper is null.
     */
    private suspend fun capturePalm(hand: String, nonce: String, isVerification: Boolean): String? =
        withContext(cameraExecutor.asCoroutineDispatcher()) {
            (cameraHelper as CameraPreviewHelper?)?.capturePalm(palmHandle, detectedPtr, captureStatusPtr, hand, nonce, isVerification)
        }

    private suspend fun submitCaptures(session: ScanSession, captures: List<String>) {
        if (isFinishing || isDestroyed) return

        // Liveness-only ends here with a success result: it finishes through ScanExit.succeed
        // right away when show_success is false, and otherwise shows the success overlay.
        if (livenessOnly) {
            val result = VeryResult("success", "", null)
            if (!showSuccess) {
                withContext(Dispatchers.Main) { ScanExit.succeed(this@ScanActivity, result) }
                return
            }
            isShowingSuccess = true
            withContext(Dispatchers.Main) { resultOverlay?.showSuccess(result) }
            return
        }

        // Verification needs one capture and enrollment needs four; with fewer, the error sheet is
        // shown instead of submitting.
        val requiredPostures = if (session.sessionFlow == "verification") 1 else 4
        if (captures.size < requiredPostures) {
            val error = ErrorMapper.buildError(this, ErrorCode.CAPTURE_FAILED)
            withContext(Dispatchers.Main) {
                // Dismissing the sheet retries while retryCount is below maxRetries and otherwise
                // finishes with result code 4; retryScan raises retryCount itself.
                showErrorBottomSheet(error) { if (retryCount < maxRetries) retryScan() else finishWithFailureResult() }
            }
            return
        }

        // Local sessions use a far-future expiry, so only sessions handed over from outside can be
        // caught by this check.
        if (SessionTimes.isExpired(session.nonceExpiresAt)) {
            val error = ErrorMapper.buildError(this, ErrorCode.SESSION_EXPIRED)
            withContext(Dispatchers.Main) {
                showErrorBottomSheet(error) { if (retryCount < maxRetries) retryScan() else finishWithFailureResult() }
            }
            return
        }

        withContext(Dispatchers.Main) { showLoadingOverlay() }
        // The finally block hides the loading overlay even if ServerStub.call throws.
        try {
            ServerStub.call()
        } finally {
            withContext(Dispatchers.Main) { hideLoadingOverlay() }
        }
    }

    /**
     * Ignored outside enrollment. An even captureIndex selects the primary camera and an odd one
     * selects the secondary camera.
     */
    override fun onSwitchRequested(request: Int) {
        if (!isEnrollment) return
        (cameraHelper as CameraPreviewHelper?)?.let { if (captureIndex % 2 == 0) it.selectPrimaryCamera() else it.selectSecondaryCamera() }
    }

    /**
     * Uses the same parity rule as onSwitchRequested, but based on the index passed in.
     */
    private fun selectCameraForIndex(index: Int) {
        (cameraHelper as CameraPreviewHelper?)?.let { if (index % 2 == 0) it.selectPrimaryCamera() else it.selectSecondaryCamera() }
    }

    /**
     * Side 0 selects the secondary camera and side 1 the primary; -1 and any other value leave the
     * camera unchanged.
     */
    private fun selectCameraForSide(side: Int) {
        when (side) {
            0 -> (cameraHelper as CameraPreviewHelper?)?.selectSecondaryCamera()
            1 -> (cameraHelper as CameraPreviewHelper?)?.selectPrimaryCamera()
        }
    }

    /**
     * Reassigns layoutParams only when the margin changes, which avoids extra layout passes; it
     * does nothing if the params are not FrameLayout params.
     */
    open fun setOverlayTopMargin(topMargin: Int) {
        palmOverlayView.layoutParams.let { if (it !is FrameLayout.LayoutParams) return; if (it.topMargin != topMargin) { it.topMargin = topMargin; palmOverlayView.layoutParams = it } }
    }

    /**
     * The bottom margin is 24dp plus the offset, so at a density of 2 with a 300px panel it
     * becomes 348px.
     */
    open fun updateFlashlightMargin(bottomOffset: Int) {
        flashlightButton?.let { btn ->
            btn.layoutParams.let { if (it !is FrameLayout.LayoutParams) return; val pxOffset = (24 * resources.displayMetrics.density).toInt(); val margin = pxOffset + bottomOffset
                if (it.bottomMargin != margin) { it.bottomMargin = margin; btn.layoutParams = it } }
        }
    }

    /**
     * Scan callbacks can arrive off the main thread, so view updates are wrapped in runOnUiThread.
     */
    override fun onSideChanged(side: Int) { runOnUiThread { palmOverlayView.setNeedSide(side) } }
    override fun onNeedSideChanged(needSide: Int) { runOnUiThread { bottomStatusView.update(0, null, needSide, captureIndex) } }
    /**
     * The adjustment is stored before posting, and the reported scanSide is applied as both the
     * scan side and the need side of the overlay.
     */
    override fun onAdjustment(adjustment: Int, scanSide: Int, needSide: Int, gesture: Int, touchPoints: LongArray?) {
        currentAdjustment = adjustment
        runOnUiThread {
            palmOverlayView.setScanSide(scanSide)
            palmOverlayView.setNeedSide(scanSide)
            bottomStatusView.update(gesture, touchPoints, scanSide, captureIndex)
            adjustmentHintView.update(currentAdjustment, gesture, touchPoints)
        }
    }
    /**
     * Arms capture on the helper if it is not armed yet, then asks for a frame, all on the calling
     * thread.
     */
    override fun onCaptureReady() {
        val helper = cameraHelper as CameraPreviewHelper?
        if (helper != null && !helper.captureArmed) helper.captureArmed = true
        helper?.captureFrame()
    }
    override fun onGestureUpdate(gesture: Int, scanSide: Int, needSide: Int, isGesture: Boolean, touchPoints: LongArray?) {
        runOnUiThread {
            updateGestureViews(scanSide, needSide, gesture, isGesture, touchPoints)
            adjustmentHintView.update(0, gesture, touchPoints)
        }
    }
    override fun onImageSize(width: Int, height: Int) { palmOverlayView.setImageWidth(width); palmOverlayView.setImageHeight(height) }

    /**
     * Sixteen bytes from SecureRandom, Base64-encoded without line breaks, always give a
     * 24-character string ending in "==".
     */
    fun generateNonce(): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * Builds a local session with an empty id and user status, a fresh nonce, a far-future expiry
     * and the verification flow; subclasses may override it.
     */
    open suspend fun createLocalSession(): ScanSession {
        return ScanSession(
            sessionId = "", nonce = generateNonce(), nonceExpiresAt = "9999-12-31T23:59:59Z",
            userStatus = "", sessionFlow = "verification", enteredViaEmail = false
        )
    }

    /**
     * Stops the scan and the camera, then cancels through ScanExit instead of calling the default
     * back handling.
     */
    override fun onBackPressed() {
        scanActive.set(false)
        (cameraHelper as CameraPreviewHelper?)?.stop()
        ScanExit.cancel(this)
    }

    /**
     * Sets finishRequested so that any later finish() call also goes straight to the platform
     * finish.
     */
    fun finishImmediately() {
        scanActive.set(false)
        (cameraHelper as CameraPreviewHelper?)?.stop()
        finishRequested = true
        super.finish()
    }

    /**
     * A requested finish, or a flow generation that has changed since creation, finishes directly.
     * If a callback is still pending for the current flow, it cancels through ScanExit instead;
     * otherwise it finishes normally.
     */
    override fun finish() {
        scanActive.set(false)
        (cameraHelper as CameraPreviewHelper?)?.stop()
        if (finishRequested) {
            super.finish()
        } else if (creationGeneration != VeryFlowRegistry.generation()) {
            super.finish()
        } else if (VeryFlowRegistry.pendingCallback() != null) {
            ScanExit.cancel(this)
        } else {
            super.finish()
        }
    }

    /**
     * Moving to DESTROYED first cancels the lifecycleScope coroutines; pending main-handler posts
     * are then dropped before the camera stops and native cleanup moves to a background thread.
     */
    override fun onDestroy() {
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        scanActive.set(false)
        isShowingSuccess = false
        statusView?.dismiss()
        statusView = null
        mainHandler.removeCallbacksAndMessages(null)
        hideLoadingOverlay()
        (cameraHelper as CameraPreviewHelper?)?.stop()
        super.onDestroy()
        // The helper is copied to a local because cameraHelper is cleared before the cleanup thread
        // runs.
        val localCameraHelper = cameraHelper
        cameraHelper = null
        // Native handles are released off the main thread once the camera executor has drained
        Thread {
            cameraExecutor.shutdown()
            try {
                // Waits up to six seconds for the camera executor, and forces shutdown on timeout
                // or interruption.
                if (!cameraExecutor.awaitTermination(6L, TimeUnit.SECONDS)) cameraExecutor.shutdownNow()
            } catch (e: InterruptedException) {
                cameraExecutor.shutdownNow()
            }
            if (localCameraHelper != null) (localCameraHelper as CameraPreviewHelper).release()
            // Frees and zeroes each pointer under the lock, so releasePalmHandles cannot free the
            // same one again; here nativeDestroy runs directly on this thread.
            synchronized(handleLock) {
                if (detectedPtr != 0L) { palmNative.nativeFreePalmDetected(detectedPtr); detectedPtr = 0L }
                if (captureStatusPtr != 0L) { palmNative.nativeFreePalmCaptureStatus(captureStatusPtr); captureStatusPtr = 0L }
                if (palmHandle != 0L) { palmNative.nativeDestroy(palmHandle, 5000); palmHandle = 0L }
            }
            // shutdown still lets destroy tasks already queued by releasePalmHandles run to
            // completion.
            destroyExecutor.shutdown()
        }.start()
    }

    /**
     * Pushes the full gesture state to the overlay; the bottom status uses the need side together
     * with the current captureIndex.
     */
    private fun updateGestureViews(scanSide: Int, needSide: Int, gesture: Int, isGesture: Boolean, touchPoints: LongArray?) { palmOverlayView.setNeedGesture(gesture); palmOverlayView.setTouchPoints(touchPoints); palmOverlayView.setGesture(isGesture); palmOverlayView.setScanSide(scanSide); palmOverlayView.setNeedSide(needSide); bottomStatusView.update(gesture, touchPoints, needSide, captureIndex) }

    /**
     * Children are added in drawing order: the preview with its palm overlay, the bottom scrim,
     * the top scrim, the hint view, and the result overlay last so it covers everything.
     */
    fun buildLayout() {
        val frameRoot = FrameLayout(this); frameRoot.setBackgroundColor(authTheme.backgroundColor)

        previewContainer = FrameLayout(this).apply { layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT) }

        previewView = PreviewView(this).apply { layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT) }; previewContainer.addView(previewView)
        // The initial 100dp top margin matches the top scrim height until the layout listener
        // adjusts both.
        palmOverlayView = PalmOverlayView(this).apply { layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply { topMargin = UiUtils.dpToPx(100, this@ScanActivity) } }; previewContainer.addView(palmOverlayView)
        frameRoot.addView(previewContainer)

        // The panel is half-transparent black, anchored to the bottom, with a 24dp top padding
        // that the layout listener may enlarge.
        val bottomScrim = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.argb(128, 0, 0, 0)); setPadding(0, UiUtils.dpToPx(24, this@ScanActivity), 0, 0); layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { gravity = Gravity.BOTTOM } }
        // The progress bar is visible only for enrollment; runScan later sets its visibility again
        // from the session flow.
        val progress = ScanProgressView(this).apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); if (this@ScanActivity.config?.themeMode == "light") applyLightTheme(); setCompletedSections(0); visibility = if (isEnrollment) View.VISIBLE else View.GONE }
        progressView = progress; bottomScrim.addView(progress)
        bottomStatusView = BottomStatusView(this, !isEnrollment).apply { setDefaultTextColor(authTheme.textColor); setPoweredByColor(authTheme.mutedTextColor); setTipBackgroundColor(authTheme.tipBackgroundColor); setPoweredByVisible(!livenessOnly); layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, UiUtils.dpToPx(120, this@ScanActivity)).apply { topMargin = UiUtils.dpToPx(12, this@ScanActivity) } }; bottomScrim.addView(bottomStatusView)
        frameRoot.addView(bottomScrim)

        val topScrim = FrameLayout(this).apply { setBackgroundColor(Color.argb(128, 0, 0, 0)); layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, UiUtils.dpToPx(100, this@ScanActivity)).apply { gravity = Gravity.TOP } }
        val iconBitmap = assets.open("close.png").use { BitmapFactory.decodeStream(it) }
        val iconPx = (resources.displayMetrics.density * 24f).toInt()
        // Held in the click listener's closure, so the timestamp persists across taps.
        var lastNavClickTime = 0L
        topScrim.addView(Toolbar(this).apply {
            title = ""
            navigationIcon = BitmapDrawable(resources, Bitmap.createScaledBitmap(iconBitmap, iconPx, iconPx, true)).apply { colorFilter = PorterDuffColorFilter(authTheme.textColor, PorterDuff.Mode.SRC_IN) }
            setNavigationOnClickListener {
                // Ignore repeated taps within one second
                val now = SystemClock.elapsedRealtime()
                if (now - lastNavClickTime < 1000L) return@setNavigationOnClickListener
                lastNavClickTime = now
                scanActive.set(false)
                ScanExit.cancel(this@ScanActivity)
            }
            setBackgroundColor(Color.TRANSPARENT)
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, UiUtils.dpToPx(60, this@ScanActivity)).apply { gravity = Gravity.TOP }
        })
        frameRoot.addView(topScrim)

        adjustmentHintView = AdjustmentHintView(this).apply { layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT) }
        frameRoot.addView(adjustmentHintView)
        // Keeps hints, overlay and scrims aligned with the bottom panel and a 3:4 preview area
        bottomScrim.addOnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ ->
            val panelHeight = bottom - top
            // The panel height sets the bottom margins of the flashlight button, the hint view and
            // the palm overlay, so none of them sits under the panel.
            bottomPanelHeight = panelHeight
            updateFlashlightMargin(panelHeight)
            val hintParams = adjustmentHintView.layoutParams as FrameLayout.LayoutParams
            if (hintParams.bottomMargin != panelHeight) {
                hintParams.bottomMargin = panelHeight
                adjustmentHintView.layoutParams = hintParams
            }
            val overlayParams = palmOverlayView.layoutParams as FrameLayout.LayoutParams
            if (overlayParams.bottomMargin != panelHeight) {
                overlayParams.bottomMargin = panelHeight
                palmOverlayView.layoutParams = overlayParams
            }
            val width = frameRoot.width
            val height = frameRoot.height
            // Sizing waits until the root has been measured, because a zero width or height would
            // give a meaningless free space.
            if (width != 0 && height != 0) {
                val toolbarHeight = UiUtils.dpToPx(100, this@ScanActivity)
                // Subtracting the extra padding added last time stops that padding from shrinking
                // the free space on the next pass.
                val basePanelHeight = panelHeight - bottomScrimExtraPadding
                if (basePanelHeight > 0) {
                    // Free space is what remains after the toolbar, the panel and a 3:4 preview.
                    // For example, width 1080, height 2400, toolbar 300 and panel 500 give
                    // 2400-300-500-1440=160, split into 80 above and 80 below.
                    val freeSpace = (height - toolbarHeight - basePanelHeight - width * 4 / 3).coerceAtLeast(0)
                    val topExtra = freeSpace / 2
                    val bottomExtra = freeSpace - topExtra
                    val topHeight = toolbarHeight + topExtra
                    val topParams = topScrim.layoutParams
                    if (topParams.height != topHeight) {
                        topParams.height = topHeight
                        topScrim.layoutParams = topParams
                    }
                    if (topScrimHeight != topHeight) {
                        topScrimHeight = topHeight
                        // The palm overlay's top margin follows the new top scrim height so the
                        // overlay starts below it.
                        setOverlayTopMargin(topHeight)
                    }
                    val paddingTop = UiUtils.dpToPx(24, this@ScanActivity) + bottomExtra
                    if (bottomScrim.paddingTop != paddingTop) {
                        // The extra padding is recorded only when the padding actually changes,
                        // which keeps the next calculation consistent.
                        bottomScrimExtraPadding = bottomExtra
                        bottomScrim.setPadding(0, paddingTop, 0, 0)
                    }
                }
            }
        }

        val overlay = ResultOverlayView(this, config?.themeMode ?: "dark").apply { layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT) }
        resultOverlay = overlay
        frameRoot.addView(overlay)

        rootLayout = frameRoot
        setContentView(frameRoot)
    }

    /**
     * Runs on the UI thread, so it can be called from any coroutine dispatcher; the last flag is
     * false only for liveness-only scans.
     */
    private fun showLoadingOverlay() { runOnUiThread { LoadingOverlay.show(this, authTheme.textColor, !livenessOnly) } }

    /**
     * Stops and detaches whatever LoadingOverlayView.current holds, then clears the reference;
     * with no overlay it only clears it.
     */
    private fun hideLoadingOverlay() {
        runOnUiThread {
            val overlay = LoadingOverlayView.current
            if (overlay != null) {
                overlay.stopAnimation()
                (overlay.parent as? ViewGroup)?.removeView(overlay)
            }
            LoadingOverlayView.current = null
        }
    }

    private fun hideStatusView() {
        runOnUiThread {
            statusView?.dismiss()
            statusView = null
        }
    }

    /**
     * The status view is created once and reused, and its text is updated before it is attached to
     * rootLayout; callers run it on the main thread.
     */
    private fun showStatusText(text: String) {
        if (statusView == null) {
            statusView = StatusOverlayView(this, config?.themeMode ?: "dark")
        }
        statusView?.setStatusText(text)
        val root = rootLayout
        val view = statusView
        if (root != null && view != null) view.attachTo(root)
    }

    /**
     * Raises retryCount, then runs the whole scan again through startScanFlow, with the handed-over
     * session or a new local one.
     */
    private fun retryScan() {
        retryCount++
        showLoadingOverlay()
        startScanFlow()
    }

    /**
     * Sets result code 4, then finishes through finishImmediately, bypassing the registry checks
     * in finish().
     */
    private fun finishWithFailureResult() {
        setResult(4)
        finishImmediately()
    }

    /**
     * Returns null without a helper or when either count is zero; otherwise it returns seconds
     * times frames, so 2e9 ns and 60 frames give 120.0.
     */
    private fun previewFrameMetric(): Double? {
        val stats = (cameraHelper as CameraPreviewHelper?)?.frameStats
        if (stats != null) {
            val frames = stats.frameCount
            val nanos = stats.elapsedNanos
            if (frames > 0 && nanos > 0L) return nanos / 1e9 * frames
        }
        return null
    }

    /**
     * Takes and zeroes all three pointers under the lock, then frees them outside it, so a
     * concurrent onDestroy finds zeros. Free errors are ignored, and nativeDestroy is queued on
     * destroyExecutor only while it is not shut down.
     */
    private fun releasePalmHandles() {
        var toDestroy = 0L
        var detected = 0L
        var captureStatus = 0L
        synchronized(handleLock) {
            toDestroy = palmHandle
            detected = detectedPtr
            captureStatus = captureStatusPtr
            palmHandle = 0L
            detectedPtr = 0L
            captureStatusPtr = 0L
        }
        if (detected != 0L) {
            try { palmNative.nativeFreePalmDetected(detected) } catch (_: Exception) {}
        }
        if (captureStatus != 0L) {
            try { palmNative.nativeFreePalmCaptureStatus(captureStatus) } catch (_: Exception) {}
        }
        if (toDestroy != 0L && !destroyExecutor.isShutdown) {
            try {
                destroyExecutor.execute { palmNative.nativeDestroy(toDestroy, 5000) }
            } catch (_: Exception) {}
        }
    }

    private fun showErrorBottomSheet(error: SdkError, message: String? = null, onDismiss: () -> Unit) {
        // When the activity is finishing or has no root, the callback runs at once, so the
        // caller's retry or finish decision still happens.
        if (isFinishing || isDestroyed) { onDismiss(); return }
        val root = rootLayout ?: run { onDismiss(); return }
        // The palm overlay is hidden so the guide does not show behind the sheet.
        palmOverlayView.visibility = View.INVISIBLE

        val display = ErrorDisplays.of(error)
        // Falls back to the generic result-error icon when the named icon cannot be loaded.
        val iconDrawable = loadResultIcon(display.iconName) ?: UiUtils.loadIcon(this, "result-error")
        val title = Localization.text(this, display.titleKey, display.titleFallback)
        // A message passed in replaces the localized message for this error.
        val msg = message ?: Localization.text(this, display.messageKey, display.messageFallback)
        val action = Localization.text(this, display.actionKey, display.actionFallback)
        val model = ResultSheetModel(iconDrawable, title, msg, action, authTheme.mutedTextColor)

        val sheet = ResultBottomSheet(this)
        sheet.bind(model, config?.themeMode ?: "system")

        // Runs the dismiss callback only once
        var actionHandled = false
        sheet.setOnAction {
            if (!actionHandled) {
                actionHandled = true
                palmOverlayView.visibility = View.VISIBLE
                onDismiss()
            }
        }
        sheet.show(root)
    }

    /**
     * Loads the asset named "<name>.png" and scales it to a 56dp square; if the asset is missing
     * or cannot be decoded, it falls back to UiUtils.loadIcon with the same name.
     */
    fun loadResultIcon(name: String): BitmapDrawable? {
        val size = (56 * resources.displayMetrics.density).toInt()
        try {
            val bitmap = assets.open("$name.png").use { BitmapFactory.decodeStream(it) }
            if (bitmap != null) {
                return BitmapDrawable(resources, Bitmap.createScaledBitmap(bitmap, size, size, true))
            }
        } catch (_: Exception) {}
        return UiUtils.loadIcon(this, name)
    }
}
