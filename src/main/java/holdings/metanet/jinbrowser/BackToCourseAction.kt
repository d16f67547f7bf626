package holdings.metanet.jinbrowser

/** "Back to the course": leaves the exam and opens its course page. */
class BackToCourseAction(private val activity: MainActivity, private val id: String) : () -> Unit {

    override fun invoke() {
        // Both exam fields are cleared before navigating to the course page.
        activity.examPaper = null
        activity.examCourse = null
        activity.open("school/course/$id")
    }
}
