package holdings.metanet.jinbrowser

import holdings.metanet.jincore.DeviceSignin

/**
 * Sign-in and claim state. This object holds the parked-message constants, the screen pick and the restore READING rule, so a refused restore can never render as signed in. It only reads court replies from {@link DeviceSignin}: nothing here reaches the court on its own. Pure; no Android types.
 */
object ClaimState {

    /** The note for a paymail that is saved for the receive QR only and does not sign in. */
    const val WATCH_ONLY_NOTE =
        "The paymail on this tab is saved on this phone for your receive QR only. " +
        "It does not sign you in. Home, Agents and your other Jin apps need Sign in (your fingerprint)."

    /** The note for a signed-in phone whose identity-root id can't be handed back. */
    const val NO_ROOT_NOTE =
        "This phone is signed in, so the court already knows you. Your first-meeting dossier " +
        "can't be reopened on this phone yet: the court has no call that hands this phone its " +
        "identity-root id back. Nothing is lost on the court."

    /** Which screen a given fact picks: Dossier, SignedIn (the home), or Form. */
    enum class Screen { DOSSIER, SIGNED_IN, FORM }

    /** Pick the screen. A non-empty identity-root id wins; with no id, a signed-in paymail picks the home; with neither, the first-meeting form. */
    fun screen(rootId: String?, signedInPaymail: String?): Screen = when {
        // An id wins even when a paymail is also signed in. An empty string counts the same as
        // null here, so an empty id falls through to the paymail check.
        !rootId.isNullOrEmpty() -> Screen.DOSSIER
        !signedInPaymail.isNullOrEmpty() -> Screen.SIGNED_IN
        else -> Screen.FORM
    }

    /** The restore READING of a court reply. A 200 with a bound, unlinked paymail is Bound; any other 200 is NotBound; any other answered code is a REFUSAL, never signed-in; silence is Offline. */
    sealed interface Restore {
        data class Bound(val paymail: String, val rootId: String?) : Restore
        object NotBound : Restore
        data class Refused(val note: String) : Restore
        object Offline : Restore
    }

    /**
     * Only Answered can become Bound or NotBound. A non-200 answer maps to Refused and silence
     * maps to Offline, so a refused restore never reads as signed in.
     */
    fun restoreFrom(r: DeviceSignin.CourtReply): Restore = when (r) {
        is DeviceSignin.CourtReply.Silent -> Restore.Offline
        is DeviceSignin.CourtReply.Answered -> when {
            // Only exactly 200 is read. Any other code, including other 2xx, is a refusal.
            r.code == 200 -> {
                val b = r.body
                // A linked reply, or one without a paymail, is not bound.
                if (b.optBoolean("bound") && b.optString("paymail").isNotEmpty() && !b.optBoolean("linked"))
                    // An absent rootId (empty) and a JSON null read back as the text "null" both
                    // become a null rootId. That Bound then picks SIGNED_IN, not DOSSIER.
                    Restore.Bound(b.optString("paymail"), b.optString("rootId").takeIf { it.isNotEmpty() && it != "null" })
                else Restore.NotBound
            }
            else -> Restore.Refused(r.note())
        }
    }

    /** The restore status line. */
    fun restoreNote(r: Restore): String = when (r) {
        is Restore.Bound -> "Restored: signed in as ${r.paymail}."
        is Restore.Refused -> r.note
        Restore.NotBound -> "The court doesn't know this phone yet. Claim your agents or sign in with your paymail."
        Restore.Offline -> "The court didn't answer. Try again."
    }

    /** Freshness: the home is stale when what the court returned differs from what the page last painted. */
    fun homeStale(painted: String?, now: String?): Boolean = painted != now
}
