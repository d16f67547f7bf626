package holdings.metanet.jinbrowser

import kotlin.text.MatchResult

/** Strips HTML tags, unescapes entities and collapses whitespace in the match's second group. */
class ParagraphCleaner(private val activity: MainActivity) : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        // Tags become spaces, not nothing, so "a<br>b" yields "a b" rather than "ab".
        val txt = activity.htmlUnescape(m.groupValues[2].replace(Regex("<[^>]+>"), " "))
        return txt.replace(Regex("\\s+"), " ").trim()
    }
}
