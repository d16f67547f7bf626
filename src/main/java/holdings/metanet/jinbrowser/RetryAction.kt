package holdings.metanet.jinbrowser

/** "Try again": clears the exam paper and renders again. */
class RetryAction(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        // Only the paper is cleared here; examCourse stays set, unlike in BackToCourseAction.
        activity.examPaper = null
        activity.rerender()
    }
}
