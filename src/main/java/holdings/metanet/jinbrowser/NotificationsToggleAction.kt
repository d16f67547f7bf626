package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Toggles background notifications, reports the new state, then dismisses the sheet.
 */
internal class NotificationsToggleAction(
    private val activity: MainActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        ActivityWorker.setEnabled(activity, !ActivityWorker.enabled(activity))
        // Reads the flag again after the write, so the message shows the stored state, not the
        // intended one.
        activity.snack("Notifications " + if (ActivityWorker.enabled(activity)) "on" else "off")
        dialog.dismiss()
    }
}
