package holdings.metanet.jinbrowser

private class OpenHomeLayout(
  private val activity: MainActivity,
) : Function0<Unit> {
    override fun invoke() {
        // Opens the "homelayout" route inside this activity.
        activity.open("homelayout")
        return
    }
}
