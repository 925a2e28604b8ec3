/*
 * The JNI binding of the palm engine. ScanActivity loads the engine's library itself with
 * System.load before the first call.
 */
package org.fensatra.sdk

import core.PalmScanCallback

/** Calls into the palm engine; handles and pointers are native addresses, 0 for none. */
class PalmNative {
    /** Creates an engine from the model's bytes; 0 when it can't. */
    external fun nativeCreate(model: ByteArray): Long

    /** Allocates the palm-detection state. */
    external fun nativeCreatePalmDetected(): Long

    /** Allocates the capture state. */
    external fun nativeCreatePalmCaptureStatus(): Long

    /** Frees the palm-detection state. */
    external fun nativeFreePalmDetected(ptr: Long)

    /** Frees the capture state. */
    external fun nativeFreePalmCaptureStatus(ptr: Long)

    /** Destroys an engine, waiting up to [timeoutMs] for work in flight. */
    external fun nativeDestroy(handle: Long, timeoutMs: Int)

    /** Whether the library has the create-from-stub entry point. */
    external fun nativeIsCreateFromStubAvailable(): Boolean

    /** The status of the last create; non-zero when it failed. */
    external fun nativeLastCreateFromStubStatus(): Int

    /** Analyses one grey frame and reports to [callback] through onAdjustment and onCaptureReady. */
    external fun nativeProcessFrame(
        handle: Long, detected: Long, captureStatus: Long,
        luma: ByteArray, width: Int, height: Int, rowStride: Int, callback: PalmScanCallback,
    )

    /** The capture of the last analysed frame for [hand] and [nonce]; null when none was analysed. */
    external fun nativeCaptureFrame(handle: Long, detected: Long, hand: String, nonce: String): ByteArray?
}
