package holdings.metanet.jinbrowser

/** APK link resolver callbacks -> MainActivity methods. */
internal class ApkLinkSnack(private val activity: MainActivity) : (String) -> Unit {
    /**
     * Every resolver message goes straight to a snackbar, unfiltered.
     */
    override fun invoke(s: String) = activity.snack(s)
}
