/*
 * Opens the school/exams page; the hub's Formal exams button uses it.
 */
package holdings.metanet.jinbrowser

class SchoolExamsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.open("school/exams")
}
