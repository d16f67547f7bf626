package holdings.metanet.jinbrowser

/**
 * While the downloads route is shown, refreshes each download row's progress
 * bar and status, then polls again in 700 ms.
 */
class DlPollRunnable(
    private val activity: MainActivity,
) : Runnable {
    override fun run() {
        try {
            if (activity.route == "downloads") {
                for ((tid, v) in activity.dlViews) {
                    // Rows whose download is no longer in fileDownloads are left as they are.
                    val t = activity.fileDownloads.firstOrNull { it.id == tid }
                    if (t != null) {
                        v.bar.progress = activity.dlProgress(t)
                        val s = activity.dlStatusText(t)
                        // Text and colour are set only when the status text changes, not on every
                        // tick.
                        if (v.status.text.toString() != s) {
                            v.status.text = s
                            v.status.setTextColor(activity.dlStatusColor(t))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Errors are ignored; polling continues.
        }
        // This reposts outside the try, so polling goes on after errors and on other routes.
        activity.ui.postDelayed(this, 700)
    }
}
