/*
 * Schedules SiblingUpdateWorker; an Exception is caught and logged as a warning under tag
 * JinUpdate rather than thrown to the caller.
 */
package holdings.metanet.jinbrowser

import android.content.Context
import android.util.Log

internal class SiblingUpdateTask(private val app: Context) : () -> Unit {
    override fun invoke() {
        try { SiblingUpdateWorker.schedule(app) } catch (e: Exception) { Log.w("JinUpdate", "sibling schedule failed: ${e.message}") }
    }
}
