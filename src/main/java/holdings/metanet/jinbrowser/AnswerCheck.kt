package holdings.metanet.jinbrowser

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import holdings.metanet.jincore.DeviceSignin
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Posts the answer for grading, then shows the verdict, hints and explanation and runs the after-callback. */
class AnswerCheck(
    private val body: JSONObject,
    private val activity: MainActivity,
    private val my: Int,
    private val busy: Ref.BooleanRef,
    private val go: MaterialButton,
    private val answered: Ref.BooleanRef,
    private val field: Ref.ObjectRef<EditText>,
    private val type: String?,
    private val opts: MutableList<TextView>,
    private val picked: Int,
    private val fb: LinearLayout,
    private val after: (JSONObject, Boolean, MaterialButton) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Any thrown exception becomes code 0, which is then handled like any other non-200 reply.
        val (code, r) = try {
            DeviceSignin.postTo("https://school.example/v1/court/academy/learn/check", body)
        } catch (e: Exception) { 0 to JSONObject() }
        activity.ui.post {
            // A reply whose token no longer matches the activity's current one is dropped without
            // touching the views.
            if (my != activity.token) return@post
            busy.element = false
            // answered stays false here, so the user can simply retry.
            if (code != 200) { go.isEnabled = true; activity.snack("Couldn't reach the school — try again."); return@post }
            answered.element = true
            field.element?.isEnabled = false
            val correct = r.optBoolean("correct")
            if (type == "choice") {
                // getOrNull ignores a missing (-1) or out-of-range index from the reply.
                opts.getOrNull(r.optInt("answer", -1))?.let { activity.exerciseStyle(it, 0xFF3E9C74.toInt(), 0xFF123326.toInt()) }
                if (!correct) opts.getOrNull(picked)?.let { activity.exerciseStyle(it, 0xFFC8391F.toInt(), 0xFF3A1712.toInt()) }
            }
            fb.removeAllViews()
            // xpGained 10 gives "Correct!  +10 XP"; zero or missing adds nothing.
            val head = if (correct) "Correct!" + (if (r.optInt("xpGained") > 0) "  +${r.optInt("xpGained")} XP" else "") else "Not quite."
            fb.addView(activity.text(head, 17f, if (correct) activity.green else 0xFFFF8A73.toInt(), bold = true).apply { setPadding(0, activity.dp(12), 0, activity.dp(2)) })
            // Choice questions skip this because the right option is already highlighted.
            if (!correct && type != "choice") r.optString("answerText").takeIf { it.isNotBlank() && it != "null" }?.let { fb.addView(activity.text("Answer: $it", 15f, activity.gold)) }
            if (type == "explain" && r.optBoolean("tooShort")) fb.addView(activity.text("Write a little more: at least 8 words.", 14f, activity.muted))
            r.optJSONArray("missed")?.let { a -> val m = activity.strs(a); if (m.isNotEmpty()) fb.addView(activity.text("Try using: ${m.joinToString(", ")}", 14f, activity.muted)) }
            r.optString("explain").takeIf { it.isNotBlank() && it != "null" }?.let { fb.addView(activity.text(it, 14f, activity.cream)) }
            go.isEnabled = true
            // go is handed on so the callback can change what the button does next.
            after(r, correct, go)
        }
    }
}
