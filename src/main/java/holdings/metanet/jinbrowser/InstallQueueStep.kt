/*
 * Runs one release through the install. It checks the download URL and that the package matches,
 * hands the release to SiblingInstall with a snackbar progress reporter, then waits until the
 * installed version reaches the release's. Every exit maps to an Outcome. Host, package-mismatch
 * and unknown-app failures set stopQueue, and a wait that ends without the app landing is marked
 * not retryable.
 */
package holdings.metanet.jinbrowser

import com.google.android.material.snackbar.Snackbar

import holdings.metanet.jinbrowser.HomeReleases.Resolved
import holdings.metanet.jinbrowser.InstallQueue.Outcome
import holdings.metanet.jincore.SiblingInstall

/**
 * Install one app from the court and return once it has landed, been stopped, or failed,
 * so the caller can move to the next one.
 */
internal class InstallQueueStep(
    private val plan: List<HomeReleases.Release>,
    private val activity: MainActivity,
    private val bar: Snackbar,
) : (HomeReleases.Release) -> Outcome {

    override fun invoke(r: HomeReleases.Release): Outcome {
        // The release's path is joined to a fixed host prefix, and the approval check runs on that
        // full URL.
        val url = "https://releases.example" + r.url
        if (!ApkHandoff.approvedUrl(url)) {
            return Outcome.Failed(ApkHandoff.REFUSED_HOST, stopQueue = true)
        }

        // The manifest and the court have to agree before anything is downloaded.
        if (HomeReleases.resolve(r) is Resolved.Mismatch)
            return Outcome.Failed("the court's listing names a different package", stopQueue = true)

        val app = (HomeReleases.resolve(r) as? Resolved.App)?.app
            ?: return Outcome.Failed("unknown app", stopQueue = true)

        // This is the 1-based position used in the "(i/n)" messages, so the third release of five
        // shows 3/5.
        val i = plan.indexOf(r) + 1

        // Run the install, reporting each stage on the snackbar.
        val stage = try {
            SiblingInstall.runOnce(
                activity,
                SiblingInstall.Target(r.id, r.name, r.versionCode, r.url, r.sha256, HomeReleases.expectedPkg(r), r.bytes),
                InstallStageMessage(i, plan, activity, bar),
            )
        } catch (e: Exception) {
            // Any exception from the install becomes a failure carrying its message, or its class
            // name when the message is null.
            return Outcome.Failed(e.message ?: e.javaClass.simpleName)
        }

        // Only the confirm and silent-update stages mean the install is under way; any other stage
        // text is returned as the failure reason.
        if (stage != SiblingInstall.Stage.confirm(r.name) &&
            stage != SiblingInstall.Stage.updatingSilently(r.name)) return Outcome.Failed(stage)

        val unattended = stage == SiblingInstall.Stage.updatingSilently(r.name)
        activity.runInstallQueueSay(
            bar,
            if (unattended)
                "($i/${plan.size}) Updating ${r.name} in the background…"
            else
                "($i/${plan.size}) Waiting for you to confirm ${r.name} in Android…",
        )

        // Waits for InstallLandedCheck to see the new version, while the cancel flag can end the
        // wait early.
        val landed = InstallQueue.awaitLanded(
            InstallLandedCheck(activity, app, r),
            InstallQueueCancelFlag(activity),
            InstallClock,
            InstallSleep,
        )
        return if (landed) {
            Outcome.Ok
        } else {
            // queueCancel is read again so that a user stop can be told apart from a wait that ran
            // out.
            val why = when {
                activity.queueCancel -> "stopped"
                else -> "${r.name} was not confirmed in time"
            }
            Outcome.Failed(why, retryable = false)
        }
    }
}
