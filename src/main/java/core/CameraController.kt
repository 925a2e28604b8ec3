/*
 * The camera helper as the scan screen creates it.
 */
package core

import androidx.camera.view.PreviewView
import org.fensatra.sdk.CameraPreviewHelper
import org.fensatra.sdk.ScanActivity

/** A camera helper that runs a hook on every frame. */
interface CameraController {
    /** Sets the hook run on each camera frame; null for none. */
    fun setFrameHook(hook: (() -> Unit)?)
}

/** Makes the scan screen's camera helper. */
object CameraHelperFactory {
    /** The CameraX helper for [activity], previewing in [previewView] and reporting to [callback]. */
    fun create(activity: ScanActivity, callback: PalmScanCallback, previewView: PreviewView): CameraController =
        CameraPreviewHelper(activity, callback, previewView)
}
