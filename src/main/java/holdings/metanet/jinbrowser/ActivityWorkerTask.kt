/*
 * Schedules ActivityWorker when invoked, and silently discards any Exception thrown while
 * scheduling.
 */
package holdings.metanet.jinbrowser

import android.content.Context

internal class ActivityWorkerTask(private val app: Context) : () -> Unit {
    override fun invoke() {
        try { ActivityWorker.schedule(app) } catch (_: Exception) {}
    }
}
