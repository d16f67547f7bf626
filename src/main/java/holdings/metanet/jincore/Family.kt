package holdings.metanet.jincore

import java.util.UUID

/** Learners a parent adds on this phone. */
object Family {
    /** The learner key on this phone can't be used; the message says why. */
    class InvalidLearnerKey(message: String) : Exception(message)

    /** A first name or nickname: no control or format characters, single spaces, at most 20 characters. */
    fun cleanName(raw: String): String =
        raw.filter { Character.getType(it) !in setOf(Character.CONTROL.toInt(), Character.FORMAT.toInt()) || it.isWhitespace() }
            .trim().replace(Regex("\\s+"), " ").take(20).trim()

    /** A new learner id. */
    fun newChildId(): String = UUID.randomUUID().toString()
}
