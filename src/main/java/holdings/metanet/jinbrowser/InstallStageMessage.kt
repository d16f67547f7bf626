/*
 * Forwards each install stage to the snackbar with the release's position in front, so index 2 in
 * a plan of five shows "(2/5) " first.
 */
package holdings.metanet.jinbrowser

import com.google.android.material.snackbar.Snackbar

internal class InstallStageMessage(
    private val index: Int,
    private val plan: List<HomeReleases.Release>,
    private val activity: MainActivity,
    private val bar: Snackbar,
) : (String) -> Unit {
    override fun invoke(stage: String) {
        activity.runInstallQueueSay(bar, "($index/${plan.size}) $stage")
    }
}
