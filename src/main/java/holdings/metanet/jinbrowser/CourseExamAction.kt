/*
 * Click handler that opens this course's exam route, school/exam/<id>.
 */
package holdings.metanet.jinbrowser

    internal class CourseExamAction(private val activity: MainActivity, private val id: String) : () -> Unit {
        override fun invoke() {
            activity.open("school/exam/$id")
        }
    }
