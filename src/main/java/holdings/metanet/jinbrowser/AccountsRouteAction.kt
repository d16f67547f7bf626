package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Opens "accounts" when signed in, otherwise "signin", then dismisses the sheet.
 */
internal class AccountsRouteAction(
    private val activity: MainActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        // A null from signedIn() means no signed-in user, so the signin route opens instead.
        activity.open(if (activity.signedIn() != null) "accounts" else "signin")
        dialog.dismiss()
    }
}
