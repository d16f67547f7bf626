// Stands in for the court's academy (see Desks.kt): lessons and quick checks per learner token, and formal exams
// per learner seat. Subjects, steps, levels and exam papers come from stubs/school-seed.json (the courses from
// court-seed.json); what learners do is kept in memory while it runs. The learner token is the x-jin-learner
// header of a GET (CourtStub passes it in q) or `token` in a POST body. Paths MainActivity uses:
//   GET  /v1/court/academy/learn                hub        GET /learn/subject/<id>   GET /learn/step/<id>
//   GET  /v1/court/academy/learn/review         {items[{stepId, check}]}            GET /learn/dashboard
//   POST /v1/court/academy/learn/check          {token, stepId, choice (index) | order [item indexes] | answer (text)}
//   POST /v1/court/academy/learn/grade {token, grade}     POST /learn/forget {token}
//   GET  /v1/court/academy/paper?course=&seat=  {ok, items[{id, prompt, options[] | type}]}
//   POST /v1/court/academy/attempt/device       {seat, courseId, answers, device{pub, ts, sig}}, sig over
//        "jin-exam-attempt v1\ndevice:$fp\nseat:$seat\ncourse:$id\nts:$ts\nanswers:${sha256Hex(answers JSON, keys sorted)}"
// A refusal the app shows as text comes back as {ok: false, reason}.
package holdings.metanet.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.LocalDate
import java.util.TreeMap

object SchoolDesk : Desk {
    private class Learner {
        var xp = 0; var answered = 0; var right = 0; var grade = ""
        val done = LinkedHashSet<String>(); val due = LinkedHashSet<String>(); val days = sortedSetOf<Long>()
        val certs = mutableListOf<JSONObject>()
    }
    private class Seat { val passed = HashSet<String>(); var failedAt = 0L }
    private class Spot(val subject: JSONObject, val unit: JSONObject, val step: JSONObject, val pos: Int, val unitSteps: Int)

    private val learners = HashMap<String, Learner>()
    private val seats = HashMap<String, Seat>()
    private val seed by lazy { JSONObject(File(stubsDir, "school-seed.json").readText()) }

    override fun answer(court: CourtState, m: String, p: String, q: Map<String, String>, b: JSONObject?): JSONObject? {
        val path = p.removePrefix("/v1/court/academy/").takeIf { it != p } ?: return null
        val s = seed
        return court.run {
            when ("$m $path") {
                "GET paper" -> paper(s, q)
                "POST attempt/device" -> attempt(s, b!!)
                "POST learn/check" -> check(s, b!!)
                "POST learn/grade" -> learner(b!!.optString("token")).let { it.grade = b.optString("grade"); JSONObject().put("ok", true) }
                "POST learn/forget" -> JSONObject().put("ok", learners.remove(b!!.optString("token")) != null)
                "GET learn" -> hub(s, learner(q["x-jin-learner"]))
                "GET learn/review" -> learner(q["x-jin-learner"]).let { l ->
                    JSONObject().put("items", JSONArray(l.due.mapNotNull { id -> spot(s, id) }.map { JSONObject().put("stepId", it.step.optString("id")).put("check", open(it.step)) }))
                }
                "GET learn/dashboard" -> dashboard(s, learner(q["x-jin-learner"]))
                else -> when {
                    m == "GET" && path.startsWith("learn/subject/") -> subject(s, path.removePrefix("learn/subject/"), learner(q["x-jin-learner"]))
                    m == "GET" && path.startsWith("learn/step/") -> step(s, path.removePrefix("learn/step/"), learner(q["x-jin-learner"]))
                    else -> null
                }
            }
        }
    }

    private fun learner(token: String?) = learners.getOrPut(token?.ifBlank { null } ?: throw Refused(401, "NO_LEARNER", "Who is learning?")) { Learner() }

    private fun CourtState.subjects(s: JSONObject) = s.optJSONArray("subjects").objs()
    private fun CourtState.steps(sub: JSONObject) = sub.optJSONArray("units").objs().flatMap { it.optJSONArray("steps").objs() }
    private fun CourtState.spot(s: JSONObject, id: String): Spot? = subjects(s).firstNotNullOfOrNull { sub ->
        sub.optJSONArray("units").objs().firstNotNullOfOrNull { u ->
            val st = u.optJSONArray("steps").objs()
            st.indexOfFirst { it.optString("id") == id }.takeIf { it >= 0 }?.let { Spot(sub, u, st[it], it + 1, st.size) }
        }
    }
    private fun CourtState.doneIn(l: Learner, steps: List<JSONObject>) = steps.count { it.optString("id") in l.done }
    /** The check as a learner sees it: no answer, no explanation. */
    private fun open(step: JSONObject) = step.optJSONObject("check")?.let { c -> JSONObject(c.toString()).apply { remove("answer"); remove("explain") } }

    private fun CourtState.level(s: JSONObject, l: Learner) =
        JSONObject().put("name", s.optJSONArray("levels").objs().last { l.xp >= it.optInt("xp") }.optString("name")).put("xp", l.xp)

    /** Days in a row with an answer, ending today or yesterday; and the longest such run. */
    private fun streak(l: Learner): JSONObject {
        var best = 0; var run = 0; var prev = Long.MIN_VALUE
        for (d in l.days) { run = if (d == prev + 1) run + 1 else 1; best = maxOf(best, run); prev = d }
        val today = LocalDate.now().toEpochDay()
        return JSONObject().put("days", if (prev >= today - 1) run else 0).put("best", best)
    }

    private fun CourtState.hub(s: JSONObject, l: Learner): JSONObject {
        // Continue where the learner left off: the first pending step of a subject already begun.
        val cont = subjects(s).firstNotNullOfOrNull { sub ->
            val st = steps(sub)
            st.firstOrNull { it.optString("id") !in l.done }?.takeIf { doneIn(l, st) > 0 }?.let { next ->
                val at = spot(s, next.optString("id"))!!
                JSONObject().put("subjectTitle", sub.optString("title")).put("unit", at.unit.optString("title")).put("title", next.optString("title"))
                    .put("done", doneIn(l, st)).put("total", st.size).put("stepId", next.optString("id"))
            }
        }
        return JSONObject().put("level", level(s, l)).put("streak", streak(l)).put("continue", cont ?: JSONObject.NULL)
            .put("certificates", l.certs.size).put("subjects", JSONArray(subjects(s).map { sub ->
                JSONObject().put("id", sub.optString("id")).put("icon", sub.optString("icon")).put("title", sub.optString("title"))
                    .put("blurb", sub.optString("blurb")).put("done", doneIn(l, steps(sub))).put("steps", steps(sub).size)
            }))
    }

    private fun CourtState.subject(s: JSONObject, id: String, l: Learner): JSONObject {
        val sub = subjects(s).firstOrNull { it.optString("id") == id }
            ?: return JSONObject().put("ok", false).put("reason", "There is no subject “$id” in the school.")
        val all = steps(sub)
        val next = all.firstOrNull { it.optString("id") !in l.done }?.optString("id")
        return JSONObject().put("ok", true).put("icon", sub.optString("icon")).put("title", sub.optString("title"))
            .put("done", doneIn(l, all)).put("total", all.size).put("nextStepId", next ?: JSONObject.NULL)
            .put("units", JSONArray(sub.optJSONArray("units").objs().map { u ->
                val st = u.optJSONArray("steps").objs()
                JSONObject().put("title", u.optString("title")).put("done", doneIn(l, st)).put("total", st.size)
                    .put("steps", JSONArray(st.map {
                        val sid = it.optString("id")
                        JSONObject().put("id", sid).put("title", it.optString("title"))
                            .put("state", when { sid in l.done -> "done"; sid == next -> "current"; else -> "todo" })
                    }))
            }))
    }

    private fun CourtState.step(s: JSONObject, id: String, l: Learner): JSONObject {
        val at = spot(s, id) ?: return JSONObject().put("ok", false).put("reason", "That lesson isn't in the school.")
        val all = steps(at.subject)
        return JSONObject().put("ok", true).put("id", id).put("subject", at.subject.optString("id")).put("subjectTitle", at.subject.optString("title"))
            .put("unit", at.unit.optString("title")).put("position", at.pos).put("unitSteps", at.unitSteps)
            .put("progress", JSONObject().put("done", doneIn(l, all)).put("total", all.size))
            .put("title", at.step.optString("title")).put("cards", at.step.optJSONArray("cards"))
            .put("example", at.step.opt("example") ?: JSONObject.NULL).put("check", open(at.step) ?: JSONObject.NULL)
    }

    /** Grades one answer against the step's: XP and the day's streak on a right one, the step due for review on a miss. */
    private fun CourtState.check(s: JSONObject, b: JSONObject): JSONObject {
        val l = learner(b.optString("token"))
        val at = spot(s, b.optString("stepId")) ?: throw Refused(404, "NO_STEP", "That lesson isn't in the school.")
        val c = at.step.optJSONObject("check") ?: throw Refused(400, "NO_CHECK", "That lesson has no quick check.")
        val items = c.optJSONArray("items").strs()
        val key = c.opt("answer")
        val correct = when {
            b.has("choice") -> b.optInt("choice", -1) == c.optInt("answer")
            b.has("order") -> b.getJSONArray("order").toString() == key.toString()
            else -> b.optString("answer").trim().trimEnd('.').equals(key.toString(), ignoreCase = true)
        }
        val id = at.step.optString("id")
        l.answered++; l.days += LocalDate.now().toEpochDay()
        val first = correct && id !in l.done
        val r = JSONObject().put("correct", correct).put("explain", c.optString("explain"))
            .put("answerText", if (key is JSONArray) (0 until key.length()).joinToString(" ") { items[key.getInt(it)] } else key.toString())
        if (c.optString("type") == "choice") r.put("answer", c.optInt("answer"))
        if (!correct) { l.due += id; return r.put("xpGained", 0) }
        l.right++; l.due -= id; l.done += id
        if (first) l.xp += 10
        val unit = at.unit.optJSONArray("steps").objs()
        if (first && doneIn(l, unit) == unit.size) {
            val cert = JSONObject().put("title", at.unit.optString("title")).put("id", "cert-" + hex(6))
            l.certs += JSONObject().put("title", cert.getString("title")).put("subject", at.subject.optString("title"))
                .put("completed", LocalDate.now().toString()).put("certificateId", cert.getString("id"))
            r.put("certificate", cert)
        }
        val all = steps(at.subject)
        all.drop(all.indexOf(at.step) + 1).firstOrNull { it.optString("id") !in l.done }?.let { r.put("next", JSONObject().put("stepId", it.optString("id"))) }
        return r.put("xpGained", if (first) 10 else 0)
    }

    private fun CourtState.dashboard(s: JSONObject, l: Learner): JSONObject =
        JSONObject().put("ok", l.answered > 0).put("level", level(s, l)).put("streak", streak(l)).put("hours", Math.round(l.done.size * 5 / 6.0) / 10.0)
            .put("accuracy", if (l.answered == 0) JSONObject.NULL else l.right * 100 / l.answered).put("answered", l.answered)
            .put("reviewDue", l.due.size).put("grade", l.grade)
            .put("subjects", JSONArray(subjects(s).map { sub ->
                JSONObject().put("title", sub.optString("title")).put("done", doneIn(l, steps(sub))).put("total", steps(sub).size)
                    .put("units", JSONArray(sub.optJSONArray("units").objs().map { u ->
                        val st = u.optJSONArray("steps").objs(); val d = doneIn(l, st)
                        JSONObject().put("title", u.optString("title")).put("band", u.optString("band")).put("done", d).put("total", st.size)
                            .put("mastery", d * 100 / maxOf(1, st.size)).put("complete", d == st.size)
                    }))
            }))
            .put("transcript", JSONObject().put("courses", JSONArray(l.certs)))

    private fun refuse(reason: String) = JSONObject().put("ok", false).put("reason", reason)

    /** The paper of a course, answers left out; refused until its prerequisites are passed on this seat. */
    private fun CourtState.paper(s: JSONObject, q: Map<String, String>): JSONObject {
        val course = list("courses").firstOrNull { it.optString("id") == q["course"] } ?: return refuse("There is no course “${q["course"]}”.")
        val items = s.optJSONObject("papers")?.optJSONArray(course.optString("id")) ?: return refuse("${course.optString("title")} has no exam yet.")
        val passed = seats[q["seat"]]?.passed.orEmpty()
        course.optJSONArray("prerequisites").strs().firstOrNull { it !in passed }?.let { need ->
            return refuse("Pass ${list("courses").firstOrNull { it.optString("id") == need }?.optString("title") ?: need} first.")
        }
        return JSONObject().put("ok", true).put("course", course.optString("id"))
            .put("items", JSONArray(items.objs().map { JSONObject(it.toString()).apply { remove("answer") } }))
    }

    /** Scores a signed attempt item by item against the paper and the course's pass threshold. */
    private fun CourtState.attempt(s: JSONObject, b: JSONObject): JSONObject {
        val id = b.optString("courseId"); val seatId = b.optString("seat"); val answers = b.optJSONObject("answers") ?: JSONObject()
        val canon = JSONObject(TreeMap(answers.keys().asSequence().associateWith { answers.get(it) })).toString()
        val fp = try {
            signed(b.optJSONObject("device") ?: JSONObject(), "pub") {
                listOf("jin-exam-attempt v1", "device:$it", "seat:$seatId", "course:$id", "ts:${b.optJSONObject("device")?.optLong("ts")}",
                    "answers:${sha256Hex(canon.toByteArray())}").joinToString("\n")
            }
        } catch (r: Refused) { return refuse(r.message.orEmpty()) }
        if (seatId != "learner-" + sha256Hex("jin-learner-seat\n$fp".toByteArray()).take(24)) return refuse("That seat isn't this learner key's.")
        val course = list("courses").firstOrNull { it.optString("id") == id } ?: return refuse("There is no course “$id”.")
        val seat = seats.getOrPut(seatId) { Seat() }
        val wait = s.optLong("retryMinutes") * 60_000 - (now() - seat.failedAt)
        if (wait > 0) return refuse("Another attempt opens ${(wait + 59_999) / 60_000} minutes after a failed one.")
        val results = s.optJSONObject("papers")?.optJSONArray(id).objs().map { item ->
            val a = if (answers.isNull(item.optString("id"))) null else answers.get(item.optString("id"))
            val ok = a != null && if (item.has("options")) a == item.optInt("answer") else a.toString().trim() == item.optString("answer")
            JSONObject().put("id", item.optString("id")).put("scored", true).put("ok", ok)
        }
        val score = results.count { it.getBoolean("ok") }.toDouble() / maxOf(1, results.size)
        val passed = score >= course.optDouble("passThreshold", 0.7)
        if (passed) seat.passed += id else seat.failedAt = now()
        return JSONObject().put("ok", true).put("passed", passed).put("score", score)
            .put("passThreshold", course.optDouble("passThreshold", 0.7)).put("itemResults", JSONArray(results))
    }
}
