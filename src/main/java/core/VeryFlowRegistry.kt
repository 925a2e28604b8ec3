/*
 * Where a host app meets the scan screen: the host hands its flow callback in before it starts
 * the screen, and ScanExit hands the outcome to it.
 */
package core

import app.model.SdkError
import java.util.concurrent.atomic.AtomicInteger
import org.fensatra.sdk.VeryResult

/** The host app's callback for how a scan flow ended. */
interface VeryFlowCallback {
    /** The flow succeeded with [result]. */
    fun onSuccess(result: VeryResult)

    /** The flow ended with [error]. */
    fun onError(error: SdkError)

    /** The user closed the flow. */
    fun onCancel()
}

/** Holds the pending flow callback and counts the flows started. */
object VeryFlowRegistry {
    private val generation = AtomicInteger()
    private var callback: VeryFlowCallback? = null

    /** Hands in the callback of the flow about to start, which begins a new generation. */
    @Synchronized
    fun begin(callback: VeryFlowCallback) {
        this.callback = callback
        generation.incrementAndGet()
    }

    /** The number of flows begun so far. */
    fun generation(): Int = generation.get()

    /** The callback still waiting for an outcome, if any. */
    @Synchronized
    fun pendingCallback(): VeryFlowCallback? = callback

    /** Takes the pending callback, so the outcome is delivered only once. */
    @Synchronized
    fun take(): VeryFlowCallback? = callback.also { callback = null }
}
