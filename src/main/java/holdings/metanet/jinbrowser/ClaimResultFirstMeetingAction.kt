/*
 * Click handler that reopens the first-meeting dossier through the activity.
 */
package holdings.metanet.jinbrowser

    internal class ClaimResultFirstMeetingAction(private val activity: MainActivity) : () -> Unit {
        override fun invoke() {
            activity.dossierFirstMeeting()
        }
    }
