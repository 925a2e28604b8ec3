/*
 * What the palm engine and the camera helper report to the scan screen.
 */
package core

/** Reports from a palm scan; they may arrive on any thread. */
interface PalmScanCallback {
    /** The engine asks for the other camera. */
    fun onSwitchRequested(request: Int)

    /** The side (0 left, 1 right) the engine now scans. */
    fun onSideChanged(side: Int)

    /** The side (0 left, 1 right, -1 any) the engine now needs. */
    fun onNeedSideChanged(needSide: Int)

    /** How the palm should move: 0 hold still, 1 move closer, 2 move back; with the side seen. */
    fun onAdjustment(adjustment: Int, scanSide: Int, needSide: Int, gesture: Int, touchPoints: LongArray?)

    /** The palm has held still long enough for a capture. */
    fun onCaptureReady()

    /** The gesture the engine sees, with the sides and the touch points. */
    fun onGestureUpdate(gesture: Int, scanSide: Int, needSide: Int, isGesture: Boolean, touchPoints: LongArray?)

    /** The size of the camera's frames, reported with the first frame. */
    fun onImageSize(width: Int, height: Int)
}
