package holdings.metanet.jinbrowser

import org.json.JSONObject

/**
 * CellTrim — pure parser for a trimmed think-cell descriptor. Only a small,
 * bounded view of each record is kept: id, statement, course, the citation's
 * source id and span, and the verification method and time.
 */
object CellTrim {

    data class ThinkCell(
        val id: String,
        val statement: String,
        val course: String,
        val sourceId: String,
        val sourceSpan: String,
        val verifyMethod: String,
        val verifiedAt: String
    )

    /**
     * Longer spans keep only their first 280 characters. A 500-character span becomes 280; a
     * 100-character span is kept whole.
     */
    const val MAX_SPAN_CHARS = 280

    /** Parse a trimmed descriptor. Returns null if [full] lacks an id or
     *  statement, or if parsing fails. Optional citation and verification
     *  fields default to empty strings. */
    fun trimCell(full: JSONObject): ThinkCell? {
        // Any exception while reading the descriptor yields null, the same result as a missing id
        // or statement.
        return try {
            val id = full.optString("id", "").trim()
            val statement = full.optString("s", "").trim()
            // Values are trimmed before this check, so a whitespace-only id or statement also
            // counts as missing.
            if (id.isEmpty() || statement.isEmpty()) null
            else {
                val cit = full.optJSONObject("cit")
                val vrf = full.optJSONObject("vrf")
                // With no "cit" object, both span and source id end up empty rather than null.
                val span = (cit?.optString("span", "") ?: "").trim()
                val course = full.optString("course", "").trim()
                val sourceId = (cit?.optString("source_id", "") ?: "").trim()
                ThinkCell(
                    id = id,
                    statement = statement,
                    course = course,
                    sourceId = sourceId,
                    sourceSpan =
                        if (span.length > MAX_SPAN_CHARS) span.take(MAX_SPAN_CHARS) else span,
                    verifyMethod = (vrf?.optString("method", "") ?: "").trim(),
                    verifiedAt = (vrf?.optString("verifiedAt", "") ?: "").trim()
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Whether this cell carries both a source id and a verification
     *  method. */
    fun hasReceipts(cell: ThinkCell): Boolean =
        cell.sourceId.isNotEmpty() && cell.verifyMethod.isNotEmpty()
}
