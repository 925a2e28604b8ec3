/*
 * Ends a scan screen: hands the outcome to the pending flow callback, once, and closes the screen.
 */
package core

import android.app.Activity
import app.model.SdkError
import org.fensatra.sdk.ScanActivity
import org.fensatra.sdk.VeryResult

/** The ways a scan flow ends. */
object ScanExit {
    /** Ends the flow with [result]. */
    fun succeed(activity: ScanActivity, result: VeryResult) {
        activity.setResult(Activity.RESULT_OK)
        exit(activity) { it.onSuccess(result) }
    }

    /** Ends the flow with [error]. */
    fun fail(activity: ScanActivity, error: SdkError) = exit(activity) { it.onError(error) }

    /** Ends the flow as cancelled by the user. */
    fun cancel(activity: ScanActivity) = exit(activity) { it.onCancel() }

    private fun exit(activity: ScanActivity, deliver: (VeryFlowCallback) -> Unit) {
        VeryFlowRegistry.take()?.let(deliver)
        activity.finishImmediately()
    }
}
