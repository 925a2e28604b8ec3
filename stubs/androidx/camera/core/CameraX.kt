/*
 * Stand-in for CameraX's core classes, which no registry here serves: only the members that
 * CameraPreviewHelper uses, under their real names.
 */
package androidx.camera.core

import java.nio.ByteBuffer

/** Picks a lens. */
class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1

        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(LENS_FACING_FRONT)
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}

/** A camera frame; its first plane holds the luminance. */
interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>

    /** One plane of a frame. */
    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
    }
}

/** Frame analysis. */
class ImageAnalysis private constructor() {
    /** Receives each analysed frame and closes it when done. */
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }
}
