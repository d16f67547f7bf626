/*
 * Turns a failed claim reply into one friendly spoken line. A zero status or a "no answer:" error
 * returns the fixed retry text at once. Otherwise a code is picked, spoken text is chosen from the
 * body or the hint table, and the HTTP status and code are appended as a tag. A null body still
 * yields a message.
 */
package holdings.metanet.jinbrowser

import org.json.JSONObject

/**
 * ClaimError — pure translator from a failed claim response (or a
 * "no answer:" error) into a spoken, friendly hint, with a fallback for
 * unknown codes.
 */
object ClaimError {

    const val NO_ANSWER = "The court didn't answer. Try again."

    /**
     * Looked up by exact, case-sensitive code; unknown codes fall through to the raw error or a
     * generic refusal.
     */
    private val HINTS: Map<String, String> = mapOf(
        "STALE" to "This phone's clock is off, or the request was too old.",
        "BAD_SIGNATURE" to "The court could not verify this phone's signature.",
        "DEVICE_ACCOUNT_REQUIRED" to "This phone must be linked to an account first.",
        "NOT_CLAIMABLE" to "That agent can't be claimed from this phone.",
        "REPLAY" to "That request was already used. Start again.",
        "CHALLENGE_INVALID" to "The court's challenge expired. Start again.",
        "REQUEST_REUSED" to "That request was already used. Start again.",
        "AGENT_OWNED" to "That agent already has an owner.",
        "RECOVERY_REQUIRED" to "This account needs recovery before it can claim.",
        "RATE" to "Too many tries. Wait a little and try again.",
        "ANCHOR_UNKNOWN" to "The court doesn't know that agent id.",
        "ANCHOR_NOT_PERSONAL" to "That agent isn't a personal agent.",
        "BAD_ASSERTION" to "The court didn't accept that statement.")

    /**
     * @param status HTTP status. 0 = no answer.
     * @param body   parsed JSON response body, or null.
     */
    fun message(status: Int, body: JSONObject?): String {
        val rawError = body?.optString("error")?.trim().orEmpty()
        val noAnswer = status == 0 || rawError.startsWith("no answer:")
        if (noAnswer) {
            return if (rawError.startsWith("no answer:")) {
                "$NO_ANSWER (${rawError.removePrefix("no answer:").trim().take(80)})"
            } else {
                NO_ANSWER
            }
        }
        var code = body?.optString("code")?.trim().orEmpty()
        // An error with no spaces that equals its uppercase form, such as "RATE", is taken as the
        // code.
        if (code.isEmpty() && rawError.isNotEmpty() && rawError == rawError.uppercase() &&
            !rawError.contains(' ')
        ) {
            code = rawError
        }
        var spoken = body?.optString("spoken")?.trim().orEmpty()
        if (spoken.isEmpty()) spoken = body?.optString("message")?.trim().orEmpty()
        if (spoken.isEmpty()) {
            // The raw error is spoken only if it differs from the code, so an unknown bare code
            // gives "The claim was refused."
            spoken = HINTS[code] ?: if (rawError.isNotEmpty() && rawError != code) {
                rawError
            } else {
                "The claim was refused."
            }
        }
        // For status 429 and code RATE the tag is "HTTP 429 RATE", giving "Too many tries. Wait a
        // little and try again. (HTTP 429 RATE)".
        val tag = listOf(if (status > 0) "HTTP $status" else "", code)
            .filter { it.isNotEmpty() }.joinToString(" ")
        return if (tag.isEmpty()) spoken else "$spoken ($tag)"
    }
}
