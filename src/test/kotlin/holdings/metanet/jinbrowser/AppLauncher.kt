package holdings.metanet.jinbrowser

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import holdings.metanet.stubs.AndroidKeyStoreStub
import holdings.metanet.stubs.CourtStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app under Robolectric (its host here), with the court stand-in, and prints what the screen shows.
 *
 *   mvn -q test -Dtest=AppLauncher -Djin.route=downloads -Djin.click='Install all|Stop'
 *
 * jin.route (optional) is opened after the start; jin.click names views by their text (or, for the bottom
 * bar's icons, their description: Home, Tabs, Layers, School, Social, Capsa, Menu), clicked in order.
 * Its name matches none of Surefire's default patterns, so a plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        AndroidKeyStoreStub.install()
        CourtStub.start()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        System.getProperty("jin.route")?.takeIf { it.isNotEmpty() }?.let { activity.open(it); settle() }
        print("== ${activity.route}", activity.window.decorView)
        System.getProperty("jin.click")?.split('|')?.filter { it.isNotEmpty() }?.forEach { label ->
            val roots = ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView } + activity.window.decorView
            val target = roots.firstNotNullOfOrNull { find(it) { v -> v.isShown && ((v as? TextView)?.text?.toString() ?: v.contentDescription?.toString()) == label } }
                ?: error("no view with text '$label'")
            target.performClick()
            settle()
            print("== after click on \"$label\" (${activity.route})", activity.window.decorView)
        }
    }

    private fun print(title: String, root: View) {
        println(title)
        println(texts(root).joinToString("\n") { "  $it" })
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { d ->
            println("== dialog ${d.javaClass.simpleName}")
            println(texts(d.window!!.decorView).joinToString("\n") { "  $it" })
        }
    }

    /** Lets background work that posts back (threads, snackbars) reach the screen. */
    private fun settle() {
        repeat(50) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun texts(v: View): List<String> =
        if (!v.isShown) emptyList()
        else (if (v is TextView && v.text.isNotEmpty()) listOf(v.text.toString()) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList())

    private fun find(v: View, p: (View) -> Boolean): View? {
        if (p(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), p)?.let { return it }
        return null
    }
}
