package holdings.metanet.jinbrowser

import holdings.metanet.jincore.JinApp

private class OpenReleaseAction(
  private val activity: MainActivity,
  private val release: HomeReleases.Release,
  private val sibling: JinApp?,
) : Function0<Unit> {
    override fun invoke() {
        // A false return from openRelease is reported to the user by release name.
        if (!activity.openRelease(release, sibling)) activity.snack("Couldn't open ${release.name}.")
        return
    }
}
