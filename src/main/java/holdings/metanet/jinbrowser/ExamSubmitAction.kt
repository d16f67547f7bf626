package holdings.metanet.jinbrowser

/** Exam submit action: hide the keyboard, then kick the submission flow
 *  for [id]. */
internal class ExamSubmitAction(private val activity: MainActivity, private val id: String) : () -> Unit {
    override fun invoke() {
        // The keyboard is closed before the submission flow starts.
        activity.hideKeyboard()
        activity.submitExam(id)
    }
}
