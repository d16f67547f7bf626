package holdings.metanet.jinbrowser

/** APK link resolver callbacks -> MainActivity methods. */
internal class ApkLinkSnack(private val x: MainActivity) : (String) -> Unit {
    /**
     * Every resolver message goes straight to a snackbar, unfiltered.
     */
    override fun invoke(s: String) = x.snack(s)
}
