/*
 * The liveness-check screen: the scan screen, always in its liveness-only flow.
 */
package org.fensatra.sdk

import android.os.Bundle

/** A [ScanActivity] that always runs liveness-only. */
class LivenessCheckActivity : ScanActivity() {
    override fun onCreate(bundle: Bundle?) {
        // Set before ScanActivity reads its extras.
        intent.putExtra("liveness_only", true)
        super.onCreate(bundle)
    }
}
