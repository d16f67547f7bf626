/*
 * Builds the add-learner form in the given layout: a name field capped at 20 characters and a
 * grade picker starting at K. On press it cleans the name, stops on an empty one, saves a new
 * learner with a fresh id and key, then reports the grade on a background thread and rerenders on
 * the UI thread.
 */
package holdings.metanet.jinbrowser

import android.text.InputFilter
import android.widget.LinearLayout

import holdings.metanet.jincore.DeviceSignin
import holdings.metanet.jincore.Family

import kotlin.concurrent.thread

import org.json.JSONObject

class AddLearnerForm(
    private val activity: MainActivity,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        c.addView(activity.text("Add a learner", 17f, activity.gold, true))
        val nameEt = activity.input("First name or nickname").apply { filters = arrayOf(InputFilter.LengthFilter(20)) }
        c.addView(nameEt, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val grades = listOf("PreK", "K", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "College")
        var grade = "K"
        // Grades of one or two characters other than K get a "Gr" prefix, so "5" shows "Gr 5" and
        // "10" shows "Gr 10", while PreK, K and College stay as they are.
        c.addView(activity.picks(grades.map { if (it.length <= 2 && it != "K") "Gr $it" else it }, grades.indexOf(grade)) { grade = grades[it] })
        activity.buttons(c, activity.button("Add learner") {
            val name = Family.cleanName(nameEt.text.toString())
            if (name.isEmpty()) { activity.snack("Add a first name or nickname."); return@button }
            val id = Family.newChildId(); val key = activity.childKey(id)
            activity.saveKids(activity.kids() + JSONObject().put("id", id).put("name", name).put("grade", grade).put("key", key))
            // Best-effort: report the learner's grade in the background, then rerender.
            val g = grade
            // A failed post is swallowed, so the rerender still runs.
            thread {
                try { DeviceSignin.postTo("https://service.example/v1/court/academy/learn/grade",
                    JSONObject().put("token", key).put("grade", g)) } catch (e: Exception) {}
                activity.ui.post { activity.rerender() }
            }
        })
    }
}
