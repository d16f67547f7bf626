package holdings.metanet.jinbrowser

import com.google.android.material.snackbar.Snackbar

/**
 * Runs the install plan, then reports the outcome through the activity's UI handler.
 */
internal class RunInstallQueueTask(
    private val plan: List<HomeReleases.Release>,
    private val activity: MainActivity,
    private val bar: Snackbar,
    private val afterComplete: (() -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        val result: InstallQueue.Result
        try {
            result = InstallQueue.run(
                plan,
                InstallQueueCancelled(activity),
                InstallQueueStep(plan, activity, bar),
            )
        } catch (error: Throwable) {
            // Cleanup is posted to the UI thread, and the error is still rethrown afterwards so
            // the failure also reaches whatever runs this task.
            activity.ui.post {
                // Both flags are cleared on every outcome so a new queue can start.
                activity.queueRunning = false
                activity.installingSibling = false
                bar.dismiss()
                if (!activity.isFinishing) {
                    activity.snack("The install queue stopped unexpectedly.")
                    if (activity.route == "home" || activity.route == "downloads") {
                        activity.rerender()
                    }
                }
            }
            throw error
        }
        activity.ui.post {
            activity.queueRunning = false
            activity.installingSibling = false
            bar.dismiss()
            if (!activity.isFinishing) {
                val message = InstallQueue.finalMessage(result)
                // A null final message falls back to the generic failure text.
                activity.snack(message ?: "The install queue stopped unexpectedly.")
                if (activity.route == "home" || activity.route == "downloads") {
                    activity.rerender()
                }
                // afterComplete runs only for a complete result and only while the activity is not
                // finishing.
                if (result.complete) {
                    afterComplete?.invoke()
                }
            }
        }
    }
}
