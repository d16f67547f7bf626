package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import org.json.JSONObject

/**
 * The Ask surface's answer block, rendered from one ask-log entry. Exactly one
 * of these shows: an in-flight "Thinking" (when there is no entry yet), a
 * verbatim court error, or the answer with each backing cell beneath it and
 * its [course] tag. When there is neither an answer nor any cell, a plain
 * "cells don't cover that" line is added.
 */
class AskScreenAnswerRenderer(
    private val answer: JSONObject?,
    private val host: MainActivity,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        val a = answer
        // No entry yet: the question is still in flight.
        if (a == null) {
            c.addView(host.text("Thinking…", 14f, host.muted))
            return
        }
        // An error entry ends rendering here, so none of its answer, cells or reason show.
        if (a.has("error")) {
            c.addView(host.text("The court couldn't answer just now: " + a.optString("error"), 14f, host.red))
            return
        }
        // Grounded-in-cells answer: selectable text, every quoted
        // cell id beneath it. Never empty - the "cells don't cover
        // that" line prints at the bottom when there was nothing.
        val cells = host.objs(a.optJSONArray("steps"))
        // optString gives the text "null" for a JSON null, so that counts as no answer, the same
        // as blank.
        val answerText = a.optString("answer").takeIf { it.isNotBlank() && it != "null" }
        if (answerText != null) {
            c.addView(host.text(answerText, 15f, host.cream).apply { setTextIsSelectable(true) })
            // Provenance line: how many cells grounded the answer.
            c.addView(host.text(
                (if (cells.isNotEmpty()) "Grounded in ${cells.size} hive cell${if (cells.size > 1) "s" else ""}"
                 else "General knowledge") + " · local model",
                12f, host.muted
            ).apply { setPadding(0, host.dp(6), 0, host.dp(4)) })
        }
        // Cells print even without answer text; the provenance count above uses this same list.
        for (cell in cells) {
            c.addView(host.text(cell.optString("statement"), 15f, host.cream)
                .apply { setTextIsSelectable(true); setPadding(0, host.dp(4), 0, 0) })
            // A blank course drops the " · course" suffix, leaving just "↳ id".
            val course = cell.optString("course").takeIf { it.isNotBlank() }
            c.addView(host.text("↳ ${cell.optString("cell_id")}${course?.let { " · $it" } ?: ""}", 12f, host.muted))
        }
        a.optString("conclusion").takeIf { it.isNotBlank() && it != "null" }?.let {
            c.addView(host.text("So: $it", 15f, host.gold, bold = true).apply { setPadding(0, host.dp(8), 0, 0) })
        }
        // Needs both no cells and no answer; a conclusion alone does not suppress this line.
        if (cells.isEmpty() && answerText == null)
            c.addView(host.text("The cells don't cover that yet.", 15f, host.cream))
        // The reason always comes last, after any fallback line.
        a.optString("reason").takeIf { it.isNotBlank() && it != "null" }?.let {
            c.addView(host.text(it, 12f, host.muted).apply { setPadding(0, host.dp(6), 0, 0) })
        }
    }
}
