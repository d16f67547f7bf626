/*
 * Confirms deleting a learner, then sends the learner's key to the server on a new thread. Only a
 * 200 reply with ok true removes the learner locally, resets the active choice if needed and
 * re-renders the screen. Any other outcome shows a retry message, and all UI work is posted
 * through activity.ui.
 */
package holdings.metanet.jinbrowser

import android.content.Context
import androidx.appcompat.app.AlertDialog
import holdings.metanet.jincore.DeviceSignin
import org.json.JSONObject
import kotlin.concurrent.thread

internal class SchoolFamilyDeleteDialog(private val activity: MainActivity, private val learner: JSONObject) : () -> Unit {
    override fun invoke() {
        AlertDialog.Builder(activity)
            .setTitle("Delete ${learner.optString("name")}?")
            .setMessage("This erases their progress and certificates from the court and this phone. It can't be undone.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete") { _, _ ->
                thread {
                    // Any exception becomes status 0 with an empty object, which fails the success
                    // check below.
                    val (status, response) = try {
                        val body = JSONObject().put("token", learner.optString("key"))
                        DeviceSignin.postTo("https://api.example/v1/court/academy/learn/forget", body)
                    } catch (e: Exception) {
                        Pair(0, JSONObject())
                    }
                    activity.ui.post {
                        if (status == 200 && response.optBoolean("ok")) {
                            // Entries are matched on the id field, so every stored learner with
                            // that id is dropped.
                            activity.saveKids(activity.kids().filter {
                                it.optString("id") != learner.optString("id")
                            })
                            // If activeKid finds no learner after the save, the stored active
                            // entry is overwritten with an empty string.
                            if (activity.activeKid() == null) {
                                activity.getSharedPreferences("school", Context.MODE_PRIVATE)
                                    .edit().putString("active", "").apply()
                            }
                            activity.snack("${learner.optString("name")} deleted")
                            activity.rerender()
                        } else {
                            activity.snack("Couldn't delete right now — try again.")
                        }
                    }
                }
            }
            .show()
    }

}
