/*
 * Runs the bound download through runFileDownload on a new background thread, so invoke returns at
 * once.
 */
package holdings.metanet.jinbrowser

import kotlin.concurrent.thread

internal class RunDownloadTask(private val activity: MainActivity, private val d: MainActivity.FileDownload) : () -> Unit {
    override fun invoke() {
        thread { activity.runFileDownload(d) }
    }
}
