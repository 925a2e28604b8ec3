/*
 * The background job behind ModelManager.awaitReady: one download shared by every waiting caller.
 */
package app.model

import android.content.Context
import kotlinx.coroutines.CompletableDeferred

/**
 * Runs [ModelManager.downloadModel] and completes [deferred] with its outcome, so all callers
 * awaiting it finish or fail together.
 */
internal suspend fun ModelFetchTask(context: Context, deferred: CompletableDeferred<Unit>) {
  try {
    ModelManager.downloadModel(context)
    deferred.complete(Unit)
  } catch (t: Throwable) {
    // Cleared before failing the waiters, so a later awaitReady starts a new download.
    ModelManager.resetReadyDeferred()
    deferred.completeExceptionally(t)
  }
}
