/*
 * Schedules the jincore UpdateWorker when invoked; a failure is caught and logged under tag
 * JinUpdate, the same tag SiblingUpdateTask uses.
 */
package holdings.metanet.jinbrowser

import android.content.Context
import android.util.Log
import holdings.metanet.jincore.UpdateWorker

internal class UpdateWorkerTask(private val app: Context) : () -> Unit {
    override fun invoke() {
        try { UpdateWorker.schedule(app) } catch (e: Exception) { Log.w("JinUpdate", "schedule failed: ${e.message}") }
    }
}
