/*
 * Starts HiveNodeService when invoked; an Exception is logged as a warning under tag JinHive
 * instead of being thrown.
 */
package holdings.metanet.jinbrowser

import android.content.Context
import android.util.Log

internal class HiveStartTask(private val app: Context) : () -> Unit {
    override fun invoke() {
        try { HiveNodeService.start(app) } catch (e: Exception) { Log.w("JinHive", "start failed: ${e.message}") }
    }
}
