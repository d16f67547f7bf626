package holdings.metanet.jinbrowser

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/** JinApps — an entry point with no UI of its own; it opens the downloads route in MainActivity
 *  and finishes. */
class JinAppsActivity : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // CLEAR_TOP clears any activities above an existing MainActivity in its task.
    startActivity(
      Intent(this, MainActivity::class.java)
        .putExtra("route", "downloads")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
    )
    // Finishing keeps this activity off the back stack.
    finish()
  }
}
