package holdings.metanet.jinbrowser

/** Opens the file link sheet through [MainActivity.sheet] with
 *  [FileLinkSheetContent]. */
internal class FileLinkSheetOpener(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Each opening builds a new input, so every sheet starts empty.
        activity.sheet(FileLinkSheetContent(activity))
    }
}
