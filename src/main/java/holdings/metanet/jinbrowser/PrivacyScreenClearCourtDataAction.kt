/*
 * Runs PrivacyScreenClearCourtDataWorker on a newly started thread each time it is invoked.
 */
package holdings.metanet.jinbrowser

import kotlin.concurrent.thread

internal class PrivacyScreenClearCourtDataAction(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() { thread(block = PrivacyScreenClearCourtDataWorker(activity)) }
}
