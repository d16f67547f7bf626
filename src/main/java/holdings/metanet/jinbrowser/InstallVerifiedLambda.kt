package holdings.metanet.jinbrowser

import holdings.metanet.jincore.SiblingInstall

class InstallVerifiedLambda(
    private val activity: MainActivity,
    private val r: HomeReleases.Release,
    private val manualOverride: Boolean,
) : () -> Unit {
    override fun invoke() {
        // Any exception from runOnce becomes a "not installed" message instead of propagating.
        val s: String = try {
            SiblingInstall.runOnce(
                activity,
                SiblingInstall.Target(
                    r.id,
                    r.name,
                    r.versionCode,
                    r.url,
                    r.sha256,
                    HomeReleases.expectedPkg(r),
                    r.bytes,
                ),
                { stage: String ->
                    activity.ui.post { if (!activity.isFinishing) activity.snack(stage) }
                },
                manualOverride,
            )
        } catch (e: Exception) {
            "${r.name} not installed: ${e.message}"
        }
        // This is posted on both success and failure, so installingSibling is always reset. The
        // snack is skipped once the activity is finishing; a build skipped for failing before can be installed anyway.
        activity.ui.post {
            activity.installingSibling = false
            if (!activity.isFinishing) {
                if (s == SiblingInstall.Deny.skipped(r.name, r.versionCode)) activity.snack(s, "Install anyway", InstallVerifiedNowAction(activity, r))
                else activity.snack(s)
            }
        }
    }
}
