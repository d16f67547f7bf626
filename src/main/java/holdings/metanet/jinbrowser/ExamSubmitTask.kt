package holdings.metanet.jinbrowser

import holdings.metanet.jincore.DeviceSignin
import holdings.metanet.jincore.LearnerKey
import holdings.metanet.jincore.Signed

import org.json.JSONObject

/**
 * Signs the exam answers with the learner key and submits them. On the UI
 * thread, if this render is still the current one, shows the result or the
 * error.
 */
class ExamSubmitTask(
    private val id: String,
    private val answers: Map<String, Any?>,
    private val activity: MainActivity,
    private val my: Int,
) : () -> Unit {

    override fun invoke() {
        // Any exception while signing or posting becomes code 0 plus a reason, and is then shown
        // by the error card.
        val (code, r) = try {
            val pub = LearnerKey.publicKeyB64()
            val fp = DeviceSignin.fingerprint(pub)
            val seatFp = Signed.learnerSeat(fp)
            val ts = System.currentTimeMillis()
            val sig = LearnerKey.sign(
                Signed.examMessage(fp, seatFp, id, ts, answers),
            )
            val ansObj = JSONObject()
            // Null answers go out as JSON null, so every key in the map stays present in the body.
            for ((k, v) in answers) ansObj.put(k, v ?: JSONObject.NULL)
            val body = JSONObject()
                .put("seat", seatFp)
                .put("courseId", id)
                .put("answers", ansObj)
                .put("device", JSONObject().put("pub", pub).put("ts", ts).put("sig", sig))
            DeviceSignin.postTo("https://api.example/v1/court/academy/attempt/device", body)
        } catch (e: Exception) {
            0 to JSONObject().put("reason", e.message ?: "network error")
        }
        activity.ui.post {
            // my is the token of the render that started this task. If another render has happened
            // since, the result is dropped.
            if (my != activity.token) return@post
            activity.content.removeAllViews()
            activity.header("Result", null)
            // A 200 response with ok false still shows the error card.
            if (code == 200 && r.optBoolean("ok")) {
                // Only scored items count. For example, 5 results with 3 scored and 2 of those ok
                // show "You got 2 of 3 right".
                val scored = activity.objs(r.optJSONArray("itemResults")).filter { it.optBoolean("scored") }
                val right = scored.count { it.optBoolean("ok") }
                activity.card(ExamResultCard(activity, right, scored, r, id))
            } else {
                activity.card { ExamSubmitErrorCard(activity, r)(it) }
            }
        }
    }
}
