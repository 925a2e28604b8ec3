/*
 * Stand-in for the server call that follows the captures (the first commit's own stand-in; it is
 * handed nothing). It returns after a short simulated round trip and logs the call.
 */
package core

import kotlinx.coroutines.delay
import util.SdkLog

/** The simulated server call. */
object ServerStub {
    /** Waits one simulated round trip and logs the call. */
    suspend fun call() {
        delay(300L)
        SdkLog.info("VerySDK-ServerStub", "server call simulated")
    }
}
