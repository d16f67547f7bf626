package holdings.metanet.jinbrowser

/** Push a fresh tab (capped at 12) and open Home in it. */
internal class TabAddAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // At 12 tabs the only effect is the snack; no tab is added.
        if (activity.tabs.size >= 12) { activity.snack("12 tabs is the limit"); return }
        // The new tab starts empty and, being last, becomes current.
        activity.stack.remove("tabs"); activity.tabs.add(ArrayList()); activity.curTab = activity.tabs.size - 1
        activity.syncTabGroups()
        activity.saveTabs(); activity.open("home")
    }
}
